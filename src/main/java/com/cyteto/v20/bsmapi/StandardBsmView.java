/*
 * Turns a BsmView description into an application View and routes its user actions back to the
 * BsmView callback. The constructor copies document, reference, caption and icon, registers the
 * view as its own action listener, then adds one component per geometry entry. actionPerformed
 * decodes the action command into a BsmActionReference. Only StandardBsmDocument wrappers and
 * LABEL, FIELD and BUTTON components are accepted; others throw IllegalArgumentException.
 */
package com.cyteto.v20.bsmapi;

import com.cyteto.bsmapi.BsmActionReference;
import com.cyteto.bsmapi.BsmDocument;
import com.cyteto.bsmapi.BsmGeometry;
import com.cyteto.bsmapi.BsmView;
import com.cyteto.bsmapi.gui.BsmViewComponent;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.awt.event.ActionEvent;

public class StandardBsmView extends View implements ExtendedActionListener {

	private final BsmView bsmView;

	public StandardBsmView(WebBasedApplication application, BsmView bsmView) {
		super(application);
		this.bsmView = bsmView;
		setDocument(getDocument(bsmView.getDocument()));
		setRef(new Gui5Ref(bsmView.getViewName(), bsmView.getInstanceId()));
		// Title and icon are converted without null checks, so they must be set, while a null
		// document is allowed.
		setCaption(StandardBsmApiUtils.localized(bsmView.getTitle()));
		setIcon(StandardBsmApiUtils.image(bsmView.getIcon()));
		setActionListener(this);

		installViewComponents();
	}

	/**
	 * Unwraps to the original Document; a null BsmDocument gives a view without a document.
	 */
	private static Document getDocument(BsmDocument bsmDocument) {
		if (bsmDocument == null) {
			return null;
		} else if (bsmDocument instanceof StandardBsmDocument) {
			return ((StandardBsmDocument) bsmDocument).getDocument();
		} else {
			throw new IllegalArgumentException(
					"Unsupported BsmDocument implementation: " + bsmDocument.getClass().getName());
		}
	}

	private void installViewComponents() {
		bsmView.getComponens().forEach((bsmGeometry, bsmViewComponent) -> {
			ViewComponent viewComponent = createViewComponent(bsmViewComponent, bsmGeometry);
			// Each component goes into the table and tab named by its geometry, either of which
			// may be null.
			add(viewComponent, bsmGeometry.getTable(), bsmGeometry.getTab());
		});
	}

	private ViewComponent createViewComponent(BsmViewComponent bsmViewComponent, BsmGeometry bsmGeometry) {
		if (bsmViewComponent.getType() == BsmViewComponent.Type.LABEL) {
			// The inherited application serves as the Translator, so captions are resolved when
			// the component is built.
			return StandardBsmApiUtils.createLabel(bsmViewComponent, bsmGeometry, application);
		} else if (bsmViewComponent.getType() == BsmViewComponent.Type.FIELD) {
			return StandardBsmApiUtils.createField(bsmViewComponent, bsmGeometry);
		} else if (bsmViewComponent.getType() == BsmViewComponent.Type.BUTTON) {
			return StandardBsmApiUtils.createButton(bsmViewComponent, bsmGeometry, application);
		} else {
			throw new IllegalArgumentException("Unknown component type: " + bsmViewComponent.getType());
		}
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) throws Exception {
		if (bsmView.getCallback() != null) {
			String s = actionEvent.getActionCommand();
			String eventName = s;
			String elementId = null;
			if (eventName == null) {
				return;
			}
			if (eventName.indexOf("_") != -1) {
				eventName = s.substring(0, s.indexOf("_"));
				elementId = s.substring(s.indexOf("_") + 1);
			}

			BsmActionReference action = BsmActionReference.actionEvent(eventName, elementId);
			bsmView.getCallback().execute(action);
		}
	}

}
