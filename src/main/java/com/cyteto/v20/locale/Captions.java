package com.cyteto.v20.locale;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.picocontainer.Startable;

/**
 * The translations of all captions, per language and caption category. Each language has a
 * reverse set "language.back" that maps translations back to their captions. A caption without
 * a translation is shown as it is.
 *
 * <p>The sets are read on start from the directory of {@link CaptionsConfig}: one UTF-8 file
 * "language.txt" per language, one caption a line as "category TAB caption TAB translation". Lines
 * starting with '#' are comments. Layouts add further translations with
 * {@link #set(String, String, String, String)}.
 */
public class Captions implements ServerComponent, Reloadable, Startable {

  public static final String PHRASES_CATEGORY = "Phrases";
  public static final String PHRASES_PLURAL_CATEGORY = "PhrasesPlural";
  // names are the captions of document types and fields
  public static final String NAMES_CATEGORY = "Document";
  public static final String NAMES_PLURAL_CATEGORY = "DocumentPlural";

  // category of captions given without one
  private static final String DEFAULT_CATEGORY = "Document";
  private static final String BACK = ".back";
  private static final String SEPARATOR = "|";

  // used while no server runs
  private static Captions standalone;

  // language -> "category|caption" -> translation
  private final Map<String, Map<String, String>> languages =
    new ConcurrentHashMap<String, Map<String, String>> ();


  public static Captions getInstance () {
    if (Server.getServer () != null) {
      Captions captions = Server.getServerCaptions ();
      if (captions != null)
        return captions;
    }
    synchronized (Captions.class) {
      if (standalone == null)
        standalone = new Captions ();
      return standalone;
    }
  }


  /**
   * Parses "category|caption"; a text without '|' is a caption of the category "Document".
   */
  public static LocalizedString parse (String text) {
    if (text != null && text.indexOf ('|') != -1)
      return new LocalizedString (J.beforeFirst (text, SEPARATOR), J.afterFirst (text, SEPARATOR));
    return new LocalizedString (DEFAULT_CATEGORY, text);
  }


  private static String key (String category, String name) {
    return (category == null ? "" : category) + SEPARATOR + name;
  }


  @Override
  public void start () {
    reload ();
  }


  @Override
  public void stop () {
  }


  /**
   * Reads the caption files again. Translations set by layouts are dropped with the old sets.
   */
  @Override
  public void reload () {
    languages.clear ();
    File directory = CaptionsConfig.getInstance ().getDirectory ();
    File[] files = directory.listFiles ((dir, name) -> name.endsWith (".txt"));
    if (files == null)
      return;
    for (File file : files) {
      String language = file.getName ().substring (0, file.getName ().length () - 4);
      try (BufferedReader reader = Files.newBufferedReader (file.toPath (), StandardCharsets.UTF_8)) {
        String line;
        while ((line = reader.readLine ()) != null) {
          if (line.isEmpty () || line.startsWith ("#"))
            continue;
          String[] parts = line.split ("\t", 3);
          if (parts.length == 3)
            set (language, parts[0], parts[1], parts[2]);
        }
      }
      catch (IOException ex) {
        BsmLogger.logger.error ("Cannot read captions " + file, ex);
      }
    }
  }


  /**
   * Sets the translation of a caption, and the way back from the translation to the caption.
   */
  public void set (String language, String category, String name, String translation) {
    if (language == null || name == null || translation == null)
      return;
    languages.computeIfAbsent (language, l -> new ConcurrentHashMap<String, String> ())
      .put (key (category, name), translation);
    languages.computeIfAbsent (language + BACK, l -> new ConcurrentHashMap<String, String> ())
      .put (key (category, translation), name);
  }


  /**
   * The translation, or the caption itself if the language has none for it.
   */
  public String get (String category, String name, String language) {
    if (name == null || language == null)
      return name;
    Map<String, String> captions = languages.get (language);
    String translation = captions == null ? null : captions.get (key (category, name));
    return translation == null ? name : translation;
  }


  /**
   * A caption in the form of {@link #parse(String)}.
   */
  public String get (String name, String language) {
    LocalizedString parsed = parse (name);
    return get (parsed.getCaptionCategory (), parsed.getMessage (), language);
  }


  /**
   * The caption a translation was made from, or the translation itself if none is known.
   */
  public String getBack (String category, String translation, String language) {
    return get (category, translation, language + BACK);
  }


  /**
   * The names of all sets, the reverse sets "language.back" included.
   */
  public Set<String> getLanguages () {
    return new TreeSet<String> (languages.keySet ());
  }


  private List<String> getForwardLanguages () {
    List<String> result = new ArrayList<String> ();
    for (String language : getLanguages ())
      if (! language.endsWith (BACK))
        result.add (language);
    if (result.isEmpty ())
      result.add (Language.DEFAULT_LANGUAGE);
    return result;
  }


  /**
   * The caption in every language, each different text once.
   */
  public List<String> getAllCaptions (String category, String name) {
    Set<String> result = new LinkedHashSet<String> ();
    for (String language : getForwardLanguages ())
      result.add (get (category, name, language));
    return new ArrayList<String> (result);
  }


  /**
   * The text that text gives for a translator of every language, each different text once.
   */
  public List<String> getAllCaptions (Function<Translator, String> text) {
    Set<String> result = new LinkedHashSet<String> ();
    for (String language : getForwardLanguages ()) {
      Locale locale = Application.getLanguageLocale (language);
      result.add (text.apply (new SimpleTranslator (language, this,
                                                     locale == null ? Locale.getDefault () : locale)));
    }
    return new ArrayList<String> (result);
  }


  /**
   * All translations of the caption word, by "category|caption"; null if there are none.
   */
  public Map<String, String> translate (String language, String word) {
    return find (language, word);
  }


  /**
   * All captions the translation word was made from, by "category|translation"; null if there are
   * none.
   */
  public Map<String, String> retranslate (String language, String word) {
    return find (language + BACK, word);
  }


  private Map<String, String> find (String language, String word) {
    Map<String, String> captions = languages.get (language);
    if (captions == null || word == null)
      return null;
    Map<String, String> result = new TreeMap<String, String> ();
    for (Map.Entry<String, String> entry : captions.entrySet ()) {
      if (J.afterFirst (entry.getKey (), SEPARATOR).equals (word))
        result.put (entry.getKey (), entry.getValue ());
    }
    return result.isEmpty () ? null : result;
  }


  /**
   * The number of translations in all languages, reverse sets not counted.
   */
  public int size () {
    int size = 0;
    for (Map.Entry<String, Map<String, String>> entry : languages.entrySet ())
      if (! entry.getKey ().endsWith (BACK))
        size += entry.getValue ().size ();
    return size;
  }

}
