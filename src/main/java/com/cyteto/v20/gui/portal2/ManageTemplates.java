/*
 * Builds and handles a dialog for managing portal templates, which are Portals documents in the
 * UserPref datastore with IsTemplate set to true. perform lists the templates by title, and
 * IntroAccessManager decides which save, load and delete controls appear. Button actions carry
 * event names such as SaveNewTemplate, LoadTemplate_<title> and DeleteTemplate_<title>, and they
 * are handed to an ActionListenerHelper that wraps this object. Saving over an existing template,
 * deleting and loading all ask for confirmation through BSM.answer, and they act only in the
 * callback when the answer is YES. The static install method can also be used without a dialog.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.gui5.TopBarBookmarks;
import com.cyteto.v20.intro.access.IntroAccessManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class ManageTemplates
		extends GeneralAction
		implements ExtendedActionListener {


	@Override
	public void perform( Object ref ) {

		IntroAccessManager iam = IntroAccessManager.getInstance(
				application );

		View v = new View( application );
		Geometry g = new Geometry();

		LocalizeableObject title = Loc.capital(
				Phrase.manage( Loc.name( 2, "Portal-Template" ) ) );
		v.setCaption( title );

		boolean allowBookmarksSelect = TopBarBookmarks.isSelectEnabled(
				application);


		// The save-as row appears only when top-bar bookmark selection is disabled and the
		// SaveAsTemplate action is allowed.
		if ( !allowBookmarksSelect && iam.getActionAllowed( "SaveAsTemplate" ) ) {

			v.addLabel( g, Loc.system( "Save as" ) );
			g = g.next();
			v.addField( g, "NewName" );
			g = g.next();
			v.addButton(
					g,
					null,
					"save_i1_16.gif",
					Loc.name( "Save" ).toString( application ),
					"actionEvent:SaveNewTemplate" );

			g = g.newLine();
			g = g.newLine();

		}


		v.addLabel( g, Loc.capital( Loc.name( 2, "Portal-Template" ) ) );

		// Templates are listed in ascending title order, with Title early-loaded because each row
		// reads it.
		Query q = Query.create( false, "Portals" );
		q.setDatastore( "UserPref" );
		q.add( "IsTemplate", "=", new Value( true ) );
		q.sort( "Title", true );
		SQLDatastore.earlyLoad( q, "Title" );

		// Permissions are checked once and then apply to every template row.
		boolean allowedLoad = iam.getActionAllowed( "LoadFromTemplate" );
		boolean allowedDelete = iam.getActionAllowed( "DeleteTemplate" );

		// The title becomes part of the event name, so a template titled Sales gets the buttons
		// actionEvent:LoadTemplate_Sales and actionEvent:DeleteTemplate_Sales.
		for ( Document portals : application.perform( q ) ) {
			String title2 = portals.stringValue( "Title" );
			g = g.newLine();
			v.addLabel( g, title2 );
			if ( allowedLoad ) {
				g = g.next();
				v.addButton(
						g,
						Phrase.load( Loc.name( "IntroTemplate" ) ).toString( application ),
						null,
						null,
						"actionEvent:LoadTemplate_"+title2 );
			}
			if ( allowedDelete ) {
				g = g.next();
				v.addButton(
						g,
						null,
						"delete_document_i1_16.gif",
						Loc.name( "Delete" ).toString( application ),
						"actionEvent:DeleteTemplate_"+title2 );
			}
		}

		v.setActionListener( new ActionListenerHelper( this ) );

		application.showDialog( v );

	}


	@Override
	public void actionPerformed( ActionEvent e )
		throws Exception {
		// do nothing
	}


	/**
	 * An empty name prompts for a title. A name that already exists asks whether to overwrite it.
	 * Any other name is saved straight away.
	 */
	public void saveNewTemplate(
			ActionEvent e,
			View v )
		throws IOException {

		String name = v.getDocument().stringValue(
				"NewName" );

		if ( name == null ) {

			application.bubble(
					Phrase.pleaseEnter(
							Loc.name( "Title" ) ) );

		} else if ( PortalUtils.getTemplate(
				name, application ) != null ) {

			BSM.answer(
					application,
					Phrase.overwrite(
							Loc.name( "IntroTemplate" ).append(
									name ) ),
					new AnswerListener() {
				@Override
				public void afterAnswer(
						BSM.Answer answer ) {
					if ( answer == BSM.Answer.YES ) {
						// The template is looked up again when the answer arrives, and it is
						// deleted only if it still exists before the new one is saved.
						Document d = PortalUtils.getTemplate(
								name,
								application );
						if ( d != null ) {
							PortalUtils.deletePortalConfig(
									d, application, true );
						}
						saveNewTemplateForce(
								name,
								v );
					}
				}
			},
			BSM.Answer.YES,
			BSM.Answer.CANCEL );

		} else {

			saveNewTemplateForce( name, v );

		}
	}


	/**
	 * Saves the user's current portal configuration as a template under the given name and then
	 * closes the dialog. Checked failures are rethrown unchecked, so the dialog stays open when a
	 * step fails.
	 */
	private void saveNewTemplateForce(
			String name,
			View v ) {
		try {

			Document d = PortalUtils.getUserPortalConfig(
					application, true );

			TopBarBookmarks.switchSelectedPortals(
					application,
					d );

			PortalUtils.saveTemplate(
					d,
					name,
					application );

			application.bubble(
					Phrase.wasSaved(
							name ) );

			application.close( v );

		} catch ( Exception ex ) {

			throw new RuntimeException( ex );

		}
	}


	/**
	 * After a YES answer, the template is fetched by name and deleted. On success a confirmation
	 * is shown and the dialog closes; on failure a message is shown and the dialog stays open.
	 */
	public void deleteTemplate(
			ActionEvent e,
			final View v,
			final String name ) {

		BSM.answer(
				application,
				Phrase.reallyDelete(
						Loc.name( "IntroTemplate" ).append(
								name ) ),
				new AnswerListener() {
			@Override
			public void afterAnswer(
					BSM.Answer answer ) {
				if ( answer == BSM.Answer.YES ) {
					Document d = PortalUtils.getTemplate(
							name,
							application );
					if ( PortalUtils.deletePortalConfig(
							d, application, true ) ) {
						application.bubble(
								Phrase.wasDeleted(
										name ) );
						application.close( v );
					} else {
						application.bubble(
								"Intro template could not be deleted" );
					}
				}
			}
		},
		BSM.Answer.YES,
		BSM.Answer.CANCEL );

	}


	/**
	 * Delegates to the static installer; the dialog view is not closed here.
	 */
	public void loadTemplate(
			ActionEvent e,
			final View v,
			final String name ) {

		installAndSwitchTemplateWithConfirmation( application, name );

	}


	/**
	 * Asks whether to overwrite the personal collection. On YES it installs the named template and
	 * refreshes the top bar, and only when that refresh reports success does it switch the
	 * selected portals to the user's portal configuration.
	 */
	public static void installAndSwitchTemplateWithConfirmation( Application application, String name ) {

		BSM.answer(
				application,
				Phrase.overwrite(
					Loc.local( "Value.InitialPortals", "Personal collection" ) ),
				(answer) -> {

					if ( answer == BSM.Answer.YES ) {

						PortalUtils.installTemplate(
								name,
								application );

						boolean success = TopBarBookmarks.refreshTopBar(
								application );

						if ( success ) {
							Document d = PortalUtils.getUserPortalConfig(
									application,
									false);

							TopBarBookmarks.switchSelectedPortals(
									application,
									d );
						}

					}

				},

				BSM.Answer.YES,
				BSM.Answer.CANCEL );

	}

}
