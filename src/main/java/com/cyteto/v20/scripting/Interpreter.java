/*
 * Runs user scripts from an interpreter view in one of four engines, and hosts a Rhino JavaScript
 * interpreter whose per-thread scopes all inherit the sealed standard objects of one shared scope.
 * createView builds a document with Script, ScriptFile, Engine and Output values and gives its
 * buttons action strings such as actionEvent:Execute, handled through an ActionListenerHelper
 * built on this object. For JavaScript the calls go in order: start exports the default objects
 * into the current thread's scope, run or perform joins the preprocessed lines and evaluates them,
 * and stop drops that thread's scope. BeanShell, Java and Groovy scripts run through their own
 * helpers, and every engine's printed output and stack traces end up in the Output value.
 */
package com.cyteto.v20.scripting;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.common.constants.ScriptingEngine;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.scripting.groovy.GroovyUtils;
import com.cyteto.v20.scripting.groovy.GroovyWrapper;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.exception.ExceptionFormatter;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Interpreter {
	/**
	 * Base reference for interpreter views; createView derives each view's ref from it with
	 * newInstance, using an empty suffix for the first view and the view count after that.
	 */
	public static Gui5Ref REF = new Gui5Ref ("scr");

	protected Application application;
	/**
	 * Objects exported under their names into the thread's scope each time start is called;
	 * entries added later reach scripts only at the next start.
	 */
	protected Hashtable<String,Object> defaultObjects;

	/**
	 * Holds Rhino's standard objects, created sealed so scripts cannot change them; every
	 * per-thread scope uses it as prototype.
	 */
	private ScriptableObject sharedScope;
	/**
	 * One top-level scope per thread, so variables defined by a script on one thread are not seen
	 * by another; getScope fills it lazily and removeScope drops the current thread's entry.
	 */
	private Hashtable<Thread,Scriptable> scopesByThread;

	private ActionListenerHelper actionListenerHelper = new ActionListenerHelper (this);

	private static final String SCRIPT_DIR = "scripts";

	public static final String ICON = "fff_page_white_code";
	public static final LocalizeableObject CAPTION = Loc.name ("Script Interpreter");

	public Interpreter (Application application) {
		this.application = application;

		defaultObjects = new Hashtable<String,Object> ();
		scopesByThread = new Hashtable<Thread,Scriptable> ();

		// The context is entered only to build the standard objects and is exited right away, so
		// the constructor leaves no context bound to the calling thread.
		Context context = Context.enter ();
		sharedScope = context.initStandardObjects (null, true);
		Context.exit ();
	}

	public void addDefaultObject (String name, Object object) {
		defaultObjects.put (name, object);
	}
	
	public void start () {
		Context context = org.mozilla.javascript.Context.enter ();
		try {
			Scriptable scope = context.newObject (sharedScope);
			scope.setPrototype (sharedScope);
			scope.setParentScope (null);
		}
		catch (Exception ex) {
			application.log (ex);
		}
		
		// exportObject goes through getScope, so the first export creates the current thread's
		// scope if it does not exist yet.
		Enumeration<String> e = defaultObjects.keys ();
		while (e.hasMoreElements ()) {
			String name = e.nextElement ();
			exportObject (name, defaultObjects.get (name));
		}	
	}

	/**
	 * Removing the scope means the next start on this thread begins with no variables from earlier
	 * runs; Context.exit releases one Rhino context entry on this thread.
	 */
	public void stop () {
		removeScope ();
		Context.exit ();
	}

	/**
	 * Context.toObject wraps the Java object as a Scriptable so scripts can call its methods under
	 * the given name.
	 */
	public void exportObject (String name, Object object) {
		Context context = Context.enter ();
		Scriptable scope = getScope (context);
		Scriptable args = Context.toObject (object, scope);
		scope.put (name, scope, args);
	}

	public Object loadAndRun (String name, String scriptFile) throws InterpreterException {
		return loadAndRun (name, scriptFile, true);
	}

	/**
	 * A '#' splits the argument: "report.js#main" loads scripts/report.js (when
	 * fromScriptsDirectory) and passes "main" to the Preprocessor as its target. An IOException,
	 * such as a missing file, is logged and gives null.
	 */
	public Object loadAndRun (String name, String scriptFile, boolean fromScriptsDirectory) throws InterpreterException {
		File file = load (scriptFile, fromScriptsDirectory);
		try {
			return run (name, new Preprocessor (new FileInputStream (file), getTarget (scriptFile)));
		}
		catch (java.io.IOException ex) {
			application.log (ex);
			return null;
		}
	}

	/**
	 * Returns everything after the first '#', so "a#b#c" gives "b#c"; with no '#' the target is
	 * null.
	 */
	private String getTarget (String scriptFile) {
		if (scriptFile.indexOf ("#") != -1) return scriptFile.substring (scriptFile.indexOf ("#") + 1);
		else return null;
	}

	/**
	 * Trims the name, drops any "#target" suffix, optionally prefixes the scripts directory, and
	 * resolves the result with Fullname.
	 */
	private File load (String scriptFile, boolean fromScriptsDirectory) {
		if (scriptFile != null) scriptFile = scriptFile.trim ();
		if (scriptFile.indexOf ("#") != -1) scriptFile = scriptFile.substring (0, scriptFile.indexOf ("#"));
		if (fromScriptsDirectory) scriptFile = SCRIPT_DIR + "/" + scriptFile;
		return new File (Fullname.fullname (scriptFile));
	}

	public Object run (String name, String script) throws InterpreterException {
		return run (name, script, null);
	}

	/**
	 * A null script gives null without evaluating anything, and an IOException from the
	 * Preprocessor is swallowed and also gives null.
	 */
	public Object run (String name, String script, String target) throws InterpreterException {
		if (script != null) {
			try {
				return run (name, new Preprocessor (new ByteArrayInputStream (script.getBytes ()), target));
			}
			catch (IOException e) {
				return null;
			}
		}
		else return null;
	}

	/**
	 * Lines from the preprocessor are joined with "\n" and evaluated as one script; the value
	 * returned is the local result, which stays null because perform's return value is not kept.
	 */
	public Object run (String name, Preprocessor preprocessor) throws InterpreterException, IOException {
		Object result = null;
		StringBuffer code = new StringBuffer ();
		for (String line = preprocessor.next (); line != null; line = preprocessor.next ()) code.append (line + "\n");
		perform (name, code.toString ());
		return result;
	}

	/**
	 * Evaluates in the current thread's scope, starting line numbers at 1 under the given name. A
	 * script-level throw is handled in three ways: written into the view's Output value if the
	 * scope holds a "view" whose document has Output; logged and rethrown as InterpreterException
	 * if the view has no Output; passed to ExceptionFormatter when there is no view and the thrown
	 * value is a Throwable.
	 */
	public Object perform (String name, String code) throws InterpreterException, IOException {
		Object result = null;
		Context context = org.mozilla.javascript.Context.enter ();
		Scriptable scope = getScope (context);
		try {
			result = context.evaluateString (scope, code, name, 1, null);
		}
		catch (JavaScriptException ex) {
			if (scope.has ("view", scope)) {
				// Assumes the "view" variable is a wrapped Java View, as exported by exportObject.
				com.cyteto.v20.gui.View view = (com.cyteto.v20.gui.View) ((NativeJavaObject)scope.get ("view", scope)).unwrap ();
				if (view.getDocument () != null && view.getDocument ().hasValue ("Output")) {
					if (ex.getValue () != null && ex.getValue () instanceof Throwable) {
						String message = null;
						// BsmException messages are localized for the application; the message is
						// written before the stack trace so it heads the Output text.
						if (ex.getValue () instanceof BsmException) message = ((BsmException) ex.getValue ()).getLocalizedMessage (application);
						else message = ((Throwable) ex.getValue ()).getMessage ();
						StringWriter sw = new StringWriter ();
						sw.write (message);
						((Throwable) ex.getValue ()).printStackTrace (new PrintWriter (sw));
						view.getDocument ().setValue ("Output", new Value (sw.toString ()));
					}
					else {
						StringWriter sw = new StringWriter ();
						ex.printStackTrace (new PrintWriter (sw));
						view.getDocument ().setValue ("Output", new Value (ex.toString () + sw.toString ()));
					}
				}
				else {
					if (ex.getValue () instanceof Exception) application.log ((Exception) ex.getValue ());
					else application.log (ex);
					throw new InterpreterException (ex.toString ());
				}
			}
			else {
				if (ex.getValue () != null && ex.getValue () instanceof Throwable) {
					ExceptionFormatter.handle (application, (Throwable) ex.getValue ());				
				}
				else throw new InterpreterException (ex.toString ());
			}
		}
		return result;
	}

	/**
	 * Always resolves the file inside the scripts directory and preprocesses it the same way as
	 * loadAndRun before compiling.
	 */
	public CompiledScript loadAndCompile (String name, String scriptFile) {
		File file = load (scriptFile, true);
		try {
			Preprocessor preprocessor = new Preprocessor (new FileInputStream (file), getTarget (scriptFile));
			StringBuffer code = new StringBuffer ();
			for (String line = preprocessor.next (); line != null; line = preprocessor.next ()) code.append (line + "\n");
			return compile (name, code.toString ());
		}
		catch (IOException ex) {
			application.log (ex);
			return null;
		}
	}

	/**
	 * An IOException from compileReader is logged and the returned CompiledScript then wraps a
	 * null script.
	 */
	public CompiledScript compile (String name, String code) {
		Context context = org.mozilla.javascript.Context.enter ();
		Scriptable scope = getScope (context);
		Script script = null;
		try {
			script = context.compileReader (scope, new StringReader (code), name, 1, null);
		}
		catch (IOException ex) {
			application.log (ex, "Error compiling script");
		}
		return new CompiledScript (script);
	}

	public Object execute (CompiledScript compiledScript) throws InterpreterException, IOException {
		return execute (compiledScript, null);
	}

	/**
	 * Handles script throws like perform, except that it checks for Output with getValue instead
	 * of hasValue and writes only the stack trace, without a leading message.
	 */
	public Object execute (CompiledScript compiledScript, Object source) throws InterpreterException, IOException {
		Object result = null;
		Context context = org.mozilla.javascript.Context.enter ();
		Scriptable scope = getScope (context);
		try {
			result = compiledScript.getScript ().exec (context, scope);
		}
		catch (JavaScriptException ex) {
			if (scope.has ("view", scope)) {
				com.cyteto.v20.gui.View view = (com.cyteto.v20.gui.View) ((NativeJavaObject)scope.get ("view", scope)).unwrap ();
				if (view.getDocument () != null && view.getDocument ().getValue ("Output") != null) {
					if (ex.getValue () != null && ex.getValue () instanceof Throwable) {
						StringWriter sw = new StringWriter ();
						((Throwable) ex.getValue ()).printStackTrace (new PrintWriter (sw));
						view.getDocument ().setValue ("Output", new Value (sw.toString ()));
					}
					else {
						StringWriter sw = new StringWriter ();
						ex.printStackTrace (new PrintWriter (sw));
						view.getDocument ().setValue ("Output", new Value (ex.toString () + sw.toString ()));
					}
				}
				else {
					application.log (ex);
					throw new InterpreterException (ex.toString ());
				}
			}
			else {
				if (ex.getValue () != null && ex.getValue () instanceof Throwable) {
					ExceptionFormatter.handle (application, (Throwable) ex.getValue ());
				}
				else throw new InterpreterException (ex.toString ());
			}
		}
		return result;
	}
	
	/**
	 * Each input line is evaluated as a separate script in the same thread scope, so variables
	 * persist between lines. Any exception is printed and the loop continues. The result of the
	 * last line that evaluated without error is returned on "exit", in any case and surrounded by
	 * any spaces, or at end of input.
	 */
	public Object runShell () {
		Object result = null;
		Context context = org.mozilla.javascript.Context.enter ();
		Scriptable scope = getScope (context);
		BufferedReader in = new BufferedReader (new InputStreamReader (System.in));
		System.out.println ("Interpreter Command Line Shell");
		System.out.println ("(to quit the shell type \"exit\")");
		exportObject ("out", System.out);
		while (true) {
			try {
				System.out.print ("> ");
				String line = in.readLine ();
				// end of input quits like "exit"
				if (line == null || line.trim().toUpperCase ().equals ("EXIT")) return result;
				result = context.evaluateString (scope, line, "CommandLine", 1, null);
			}
			catch (Exception ex) {
				System.out.println (ex);
			}
		}
	}
	
	public Object runWindow () {return runWindow ("");}
	
	public View createView () {return createView ("");} 

	public Object runWindow (String script) {
		application.showView (createView (script));
		return null;
	}

	/**
	 * reload(null) refills the Scriptfiles collection before the ScriptFile dropdown is bound to
	 * it; no view exists yet to redisplay.
	 */
	public View createView (String script) {
		View view = application.getViewManager ().createView ();
  		view.setShowInTimeline (true);
  		view.setIcon (ICON);
  		
  		reload (null);
  		 
  		Document document = new Document (application);
  		document.addValue ("Script", script);
  		document.setProperty ("Script", "Size", 1000000);
  		document.addValue  ("ScriptFile", "");
  		document.setProperty ("ScriptFile", "Collection", "Scriptfiles");
  		document.addValue ("Engine", ScriptingEngine.DEFAULT.getName ());
  		document.setProperty ("Engine", "Collection", "ScriptingEngine");
  		document.addValue ("Output", "", false);
  		document.setProperty ("Output", "Size", 10000000);
  		// Turns off the character counter on every value of the new document.
  		for (int s=0; s<document.size (); s++) document.setProperty (s, "CharacterCounter", new Value (false));
  		view.setDocument (document);
  		 
		// Counts interpreter views per application under this class's name: the first is titled
		// "Script Interpreter", the second "Script Interpreter (2)" with ref suffix "2", and so
		// on.
		Integer count = (Integer) application.getData (getClass ().getName ());
  		if (count == null) count = 0;
  		Integer integer = count;
  		count = count.intValue () + 1;
  		application.putData (getClass ().getName (), count);
  		if (count.intValue () > 1) {
  			view.setName ("Script Interpreter (" + count + ")");
  			view.setCaption (Loc.name ("Script Interpreter").append (" (" + count + ")").toString (application));
  			view.setRef (REF.newInstance ("" + count));
  		}
  		else {
  			view.setName ("Script Interpreter");
  			view.setCaption (CAPTION.toString (application));
  			view.setRef (REF.newInstance (""));
  		}
  		view.setBackgroundColor (Color.WHITE);          
  		// Each g.next() places the next control along the top row; after the resize, every newLine
  		// puts the Script field, the Output label and the Output field on rows of their own.
  		Geometry g = new Geometry (1, 1, -1, 0);
  		ViewComponent c = view.addButton (g = g.next (), application.getCaption ("System", "Execute"), null, null, "actionEvent:Execute");
  		c = view.addButton (g = g.next (), null, "famfamfam/arrow_refresh.png", application.getCaption ("Tooltip", "Reload"), "actionEvent:Reload");
	  	if (application.gui5 ()) c = view.addButton (g = g.next (), null, "to_dock_i1_16.gif", application.getCaption ("Tooltip", "Copy this document to the dock"), "actionEvent:ToClipboard");
  		c = view.addField (g = g.next (), "ScriptFile");
  		c = view.addButton (g = g.next (), application.getCaption ("System", "Load"), null, null, "actionEvent:Load");
  		c = view.addSpace (g = g.next ()); c.setWidth ("20");
  		c = view.addField (g = g.next (), "Engine");
  		c = view.addButton (g = g.next (), application.getCaption ("System", "Clear"), null, null, "actionEvent:Clear");
  		
  		g = g.resize (7, 1);
  		c = view.addField (g = g.newLine (), "Script"); ((FieldComponent) c).setTextRows (15); ((FieldComponent) c).setTextColumns (180);
  		c = view.addLabel (g = g.newLine (), "Output");
  		c = view.addField (g = g.newLine (), "Output"); ((FieldComponent) c).setTextRows (40); ((FieldComponent) c).setTextColumns (180);

  		view.setActionListener (actionListenerHelper);

  		return view;
	}
	
	/**
	 * Clears and refills the Scriptfiles collection with the plain files in the scripts directory,
	 * skipping subdirectories; if the directory is absent the collection stays empty. The dropdown
	 * is refreshed only for a given view under GUI5.
	 */
	private void reload (View view) {
		ValueList scriptfiles = application.getCollectionManager ().getCollection ("Scriptfiles");
		scriptfiles.clear ();
		
		File scriptdir = new File (Fullname.fullname (SCRIPT_DIR));
		
		String[] filenames = null;
		if (scriptdir.exists ()) {
			filenames = scriptdir.list ();
			for (String filename: J.iterable (filenames)) {
				if (!new File (Fullname.fullname (SCRIPT_DIR + "/" + filename)).isDirectory ()) scriptfiles.add (new Value (filename));
			}
		}
		if (view != null && application.gui5 ()) GUI5.updateDropdown (view, "ScriptFile");
	}
	
	/**
	 * A new scope gets sharedScope as prototype and no parent, so standard objects resolve through
	 * the prototype while top-level variables stay in the thread's own object.
	 */
	private Scriptable getScope (Context context) {
		Scriptable scope = scopesByThread.get (Thread.currentThread ());
		if (scope == null) {
			try {
				scope = context.newObject (sharedScope);
				scope.setPrototype (sharedScope);
				scope.setParentScope (null);
			}
			catch (Exception ex) {
				application.log (ex);
			}
			scopesByThread.put (Thread.currentThread (), scope);
		}
	
		return scope;
	}
	
	private void removeScope () {scopesByThread.remove (Thread.currentThread ());}
 
	/**
	 * Under GUI5 adds the action parsed from "/scr" to the dock's favourites; in any other GUI it
	 * does nothing.
	 */
	public void toClipboard (ActionEvent actionEvent, com.cyteto.v20.gui.View view) throws Exception {
		if (application.gui5 ()) {((Gui5Application) application).getDock ().addSuperFavorite (ActionString.parse ("/scr"));}
	}

	public void clear (ActionEvent actionEvent, com.cyteto.v20.gui.View view) {
		view.getDocument ().setValue ("Script", "");
		view.getDocument ().setValue ("Output", "");
	}

	/**
	 * Only a file that exists in the scripts directory is read; its lines are rejoined with "\n".
	 * The Engine value is set from the file extension even when reading failed.
	 */
	public void load (ActionEvent actionEvent, com.cyteto.v20.gui.View view) {
		Document document = view.getDocument ();
		String filename = document.stringValue ("ScriptFile");
		if (filename != null) {
			File file = new File (Fullname.fullname (SCRIPT_DIR + "/" + filename));
			if (file.exists ()) {
				try {
					BufferedReader fin = new BufferedReader (new FileReader (file));
					StringBuffer text = new StringBuffer ((int)file.length ());
					for (String line = fin.readLine (); line != null; line = fin.readLine ()) text.append (line).append ("\n");
					document.setValue ("Script", new String (text));
					fin.close ();
				}
				catch (java.io.IOException ex) {
					document.setValue ("Output", ex.toString ());
				}
				document.setValue ("Engine", ScriptingEngine.fromFileExtension (filename).getName ());
			}
		}
	}

	/**
	 * Redisplays the view after refreshing the collection so the dropdown shows the new file list.
	 */
	public void reload (ActionEvent actionEvent, View view) {
		reload (view);
		view.redisplay ();
	}

	/**
	 * The engine comes from the Engine value, falling back to the default when forName throws
	 * ClassNotFoundException. Every engine prints into one PrintWriter, and any Throwable's stack
	 * trace goes there too, so errors appear in Output rather than propagating.
	 */
	public void execute (ActionEvent actionEvent, com.cyteto.v20.gui.View view) {
		Document document = view.getDocument ();
		String script = document.stringValue ("Script");
		if (script != null) {
			ScriptingEngine engine = ScriptingEngine.DEFAULT;
			try {
				engine = ScriptingEngine.forName (document.stringValue ("Engine"));
			}
			catch (ClassNotFoundException ex) {
				// engine remains default
			}
			StringWriter outWriter = new StringWriter ();
			PrintWriter out = new PrintWriter (outWriter);
			String scriptName = document.stringValue ("ScriptFile");		
			
			if (engine == ScriptingEngine.BSH) {
				// A fresh BeanShell interpreter per run receives application, view, out, BSM and
				// os; its namespace is cleared in finally and ThreadInfo brackets the script even
				// when it fails.
				bsh.Interpreter bsh1 = new bsh.Interpreter ();
				try {
					bsh1.set ("application", application);
					bsh1.set ("view", view);
					bsh1.set ("out", out);
					bsh1.set ("BSM", new BSM ());
					bsh1.set ("os", new OsUtils ());
					ThreadInfo.startScript (scriptName);
					bsh1.eval (BshUtils.addStandardImports (script));
				}
				catch (Throwable ex) {
					ex.printStackTrace (out);
				}
				finally {
					ThreadInfo.endScript ();
					bsh1.getNameSpace ().clear ();
				}
			}
			else if (engine == ScriptingEngine.JAVA) {
				try {
					BshUtils.runAsClass (scriptName, script, new ContextParameters (view, out), true);
				}
				catch (Throwable ex) {
					ex.printStackTrace (out);
				}				
			}
			else if (engine == ScriptingEngine.GROOVY) {
				try {
					ContextParameters contextParameters = new ContextParameters (view, out);
					GroovyWrapper compiled = GroovyUtils.compile (script);
					compiled.run (contextParameters);
				}
				catch (Throwable ex) {
					ex.printStackTrace (out);
				}				
			}
			else if (engine == ScriptingEngine.JS) {
				// For JavaScript, start and stop wrap every run, so each execution gets a fresh
				// thread scope holding the default objects plus out and BSM.
				if (scriptName == null) scriptName = "Script";
				try {
					start ();
					exportObject ("out", out);					
					exportObject ("BSM", new BSM ());					
					run (scriptName, script);
				}
				catch (Throwable ex) {
					ex.printStackTrace (out);
				}
				finally {
					stop ();
				}
			}
			// Output is replaced with the captured text after any engine, so anything written to
			// Output during the run is overwritten.
			document.setValue ("Output", outWriter.toString ());
		}
	}
}
