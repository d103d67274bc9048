package com.cyteto.v20.fulltext.lucene;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task. Ant fills the setters from the attributes of the task element, and it calls
 * createExclude once for each nested exclude element.
 */
public class LuceneTask extends Task {

  /**
   * Führt den Task aus
   *
   * @throws BuildException
   */
  public void execute() throws BuildException {
  }

  /**
   * Modus. Wie die Klasse ist nutzen.
   *
   * @param mode
   */
  public void setMode(String mode) {
    this.mode = mode;
  }

  /**
   * Pfad, wo der index angelegt werden soll.
   *
   * @param indexPath Verzeichnis
   */
  public void setIndexPath(String indexPath) {
    this.indexPath = indexPath;
  }

  /**
   * base dir
   *
   * @param dirToIndex string
   */
  public void setDirToIndex(String dirToIndex) {
    this.dirToIndex = dirToIndex;
  }

  /**
   * Find This
   *
   * @param searchFor string
   */
  public void setSearchFor(String searchFor) {
    this.searchFor = searchFor;
  }


  /**
   * suffix
   *
   * @param suffix string
   */
  public void setsuffix(String suffix) {
    // Ant strips "set" from the method name and matches attribute names without regard to case, so
    // the attribute is still "suffix".
    this.suffix = suffix;
  }

  /**
   * Exclude Item
   *
   * @return exclude
   */
  public Exclude createExclude() {
    // Ant configures the returned instance after this call, so it must already be in the list.
    Exclude exclude = new Exclude();
    this.excludes.add(exclude);
    return exclude;
  }

  /**
   * Subelement excludes.
   */
  public class Exclude {
    /**
     * This is an inner class, so each Exclude belongs to the task that created it.
     */
    String text;

    public void setText(String msg) {
      this.text = msg;
    }

    public String getText() {
      return this.text;
    }

    @Override
    public String toString() {
      return this.text;
    }

  }


  private String mode;
  private String indexPath;
  private String dirToIndex;
  private String searchFor;
  private String suffix;
  private List<Exclude> excludes = new ArrayList<Exclude>();

}
