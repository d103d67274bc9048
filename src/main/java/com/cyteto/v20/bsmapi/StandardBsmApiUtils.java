/*
 * Converts between the Bsm API value types and the application's own locale, image, action and
 * view-component types. localized builds a LocalizeableChain from SimpleLocalText, recursing into
 * replacements, prefix and suffix. The create methods build button, label and field components
 * whose geometry and default name come from the same BsmGeometry. All methods are static and
 * stateless, and the conversions throw IllegalArgumentException for unsupported subtypes or enum
 * values rather than falling back.
 */
package com.cyteto.v20.bsmapi;

import com.cyteto.bsmapi.BsmActionReference;
import com.cyteto.bsmapi.BsmGeometry;
import com.cyteto.bsmapi.BsmImageReference;
import com.cyteto.bsmapi.BsmLocalText;
import com.cyteto.bsmapi.gui.BsmViewComponent;
import com.cyteto.bsmapi.local.SimpleLocalText;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;

import java.util.ArrayList;
import java.util.List;

public class StandardBsmApiUtils {

	/**
	 * Only SimpleLocalText is handled; PHRASE texts look up in the Phrases category and every
	 * other type in Document. Prefix and suffix are converted recursively and joined with the same
	 * separator, giving the order prefix, text, suffix.
	 */
	public static LocalizeableObject localized(BsmLocalText bsmText) {
		if (bsmText instanceof SimpleLocalText) {

			SimpleLocalText simpleText = (SimpleLocalText) bsmText;

			String captionsCategory = "Document";
			if (simpleText.getType() == SimpleLocalText.Type.NAME) {
				captionsCategory = "Document";
			} else if (simpleText.getType() == SimpleLocalText.Type.PHRASE) {
				captionsCategory = "Phrases";
			}

			LocalizeableChain result = new LocalizedString(captionsCategory, simpleText.getInternalText(),
					localizedArray(simpleText.getReplacements()));

			if (simpleText.getPrefix() != null) {
				result = result.prepend(simpleText.getSeparator(), localized(bsmText.getPrefix()));
			}

			if (simpleText.getSuffix() != null) {
				result = result.append(simpleText.getSeparator(), localized(bsmText.getSuffix()));
			}

			return result;

		} else {
			throw new IllegalArgumentException("Unsupported BsmLocalText type: " + bsmText.getClass().getName());
		}
	}

	/**
	 * Null replacements yield an empty array; nested BsmLocalText entries are localized so they
	 * translate with the outer text, and other values pass through unchanged in their original
	 * order.
	 */
	private static Object[] localizedArray(Object[] replacements) {
		List<Object> results = new ArrayList<>();
		if (replacements != null) {
			for (Object r : replacements) {
				if (r instanceof BsmLocalText) {
					results.add(localized((BsmLocalText) r));
				} else {
					results.add(r);
				}
			}
		}
		return results.toArray(new Object[0]);
	}

	/**
	 * Example: a STANDARD_PIXEL reference with icon name add gives famfamfam/add.png; every other
	 * type throws.
	 */
	public static String image(BsmImageReference image) {
		if (image.getType() == BsmImageReference.Type.STANDARD_PIXEL) {
			return "famfamfam/" + image.getIconName() + ".png";
		} else {
			throw new IllegalArgumentException("Unsupported BsmImageReference type: " + image.getType());
		}
	}

	/**
	 * Parses the colon form written by formatAction: actionEvent:save:row1 gives event save with
	 * element row1, and actionEvent:save gives a null element. Segments after the third are
	 * ignored, and any prefix other than actionEvent throws.
	 */
	public static BsmActionReference parseAction(String textForm) {
		String[] parts = textForm.split(":");
		if (parts.length < 2) {
			throw new IllegalArgumentException("Invalid action reference: " + textForm);
		}
		BsmActionReference.Type type = BsmActionReference.Type.ACTION_EVENT;
		if (parts[0].equals("actionEvent")) {
			type = BsmActionReference.Type.ACTION_EVENT;
		} else {
			throw new IllegalArgumentException("Unsupported action type: " + parts[0]);
		}
		String eventName = parts[1];
		String elementId = null;
		if (parts.length > 2) {
			elementId = parts[2];
		}
		return new BsmActionReference(type, eventName, elementId);
	}

	/**
	 * Inverse of parseAction: the element segment is left out when the id is null, so
	 * actionEvent:save round-trips.
	 */
	public static String formatAction(BsmActionReference action) {
		if (action.getType() == BsmActionReference.Type.ACTION_EVENT) {
			return "actionEvent:" + action.getEventName()
					+ (action.getElementId() != null ? ":" + action.getElementId() : "");
		} else {
			throw new IllegalArgumentException("Unsupported action type: " + action.getType());
		}
	}

	/**
	 * The button name comes from type and position; image and caption are optional, the caption is
	 * translated once here with lang, and the action is always formatted.
	 */
	public static ButtonComponent createButton(BsmViewComponent bsmViewComponent, BsmGeometry bsmGeometry,
			Translator lang) {

		String defaultName = createDefaultComponentName(bsmViewComponent.getType(), bsmGeometry);
		ButtonComponent button = new ButtonComponent(defaultName, createGeometry(bsmGeometry));

		if (bsmViewComponent.getImage() != null) {
			button.setImage(image(bsmViewComponent.getImage()));
		}

		if (bsmViewComponent.getText() != null) {
			LocalizeableObject caption = localized(bsmViewComponent.getText());
			button.setCaption(caption.toString(lang));
		}

		BsmActionReference action = bsmViewComponent.getAction();
		button.setOnAction(formatAction(action));

		return button;
	}


	/**
	 * Example: a BUTTON at x 10, y 20 with no table and tab main gives BUTTON@10:20::main; a null
	 * table or tab becomes an empty segment, so the colon count stays fixed.
	 */
	public static String createDefaultComponentName(BsmViewComponent.Type type, BsmGeometry bsmGeometry) {
		return type.name() + "@" + bsmGeometry.getX() + ":" + bsmGeometry.getY() + ":"
				+ (bsmGeometry.getTable() == null ? "" : bsmGeometry.getTable()) + ":"
				+ (bsmGeometry.getTab() == null ? "" : bsmGeometry.getTab());
	}


	/**
	 * Geometry takes width and height before x and y.
	 */
	public static Geometry createGeometry(BsmGeometry bsmGeometry) {
		return new Geometry(bsmGeometry.getW(), bsmGeometry.getH(), bsmGeometry.getX(), bsmGeometry.getY());
	}


	/**
	 * Same naming, image and caption steps as createButton, without an action.
	 */
	public static ViewComponent createLabel(BsmViewComponent bsmViewComponent, BsmGeometry bsmGeometry, Translator lang) {
		String defaultName = createDefaultComponentName(bsmViewComponent.getType(), bsmGeometry);
		LabelComponent label = new LabelComponent(defaultName, createGeometry(bsmGeometry));
		if (bsmViewComponent.getImage() != null) {
			label.setImage(image(bsmViewComponent.getImage()));
		}
		if (bsmViewComponent.getText() != null) {
			LocalizeableObject caption = localized(bsmViewComponent.getText());
			label.setCaption(caption.toString(lang));
		}
		return label;
	}


	/**
	 * Fields are named by their field name, not by the position-based default used for labels and
	 * buttons.
	 */
	public static ViewComponent createField(BsmViewComponent bsmViewComponent, BsmGeometry bsmGeometry) {
		return new FieldComponent(bsmViewComponent.getFieldName(), createGeometry(bsmGeometry));
	}

}
