/*
 * Holds the options a FilesetView reads while it builds itself: title, link target, switches for
 * print, previews, dependent-file previews and zip download, HTML-only preview mode, an optional
 * comment, and an optional chameleon zip file. The no-argument constructor keeps the field
 * defaults. The seven-argument constructor sets everything except chameleonZipFile and
 * showZipFile, which keep their defaults unless the setters are used.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.locale.LocalizeableObject;

import java.io.File;

public class FilesetViewConfiguration {

    /**
     * When null, the view uses the localized "Document"/"Fileset" caption.
     */
    private String title;

    // May be null
    private LocalizeableObject dataCreationTimeComment;

    // Default is true, invert to suppress
    private boolean showPrint = true;

    // Default is true, invert to suppress
    private boolean showPreviews = true;

    // Default is false, set to true to restrict to previews
    private boolean previewOnlyIfHtml = false;

    /**
     * When false, images the fileset marks as dependent are left out of the preview count and the
     * preview section.
     */
    private boolean showDependentFilesInPreview = false;

    // Defaults to null
    private String target;
    
    /**
     * When set, the view shows one "Other formats" button that opens a ChameleonView on this file,
     * in place of one button per report format.
     */
    private File chameleonZipFile;

    /**
     * The zip button also needs more than one file, no preview-only mode, and the system property
     * not set to false.
     */
    private boolean showZipFile = true;


    public FilesetViewConfiguration () {

    }

    /**
     * The parameter order differs from the field order, so positional callers must pass title,
     * target, showPreviews, showDependentFilesInPreview, previewOnlyIfHtml, showPrint and then the
     * comment.
     */
    public FilesetViewConfiguration ( 
        String title, 
        String target, 
        boolean showPreviews,
        boolean showDependentFilesInPreview,
        boolean previewOnlyIfHtml,
        boolean showPrint,
        LocalizeableObject dataCreationTimeComment
    ) {

        this.title = title;
        this.target = target;
        this.showPreviews = showPreviews;
        this.showDependentFilesInPreview = showDependentFilesInPreview;
        this.previewOnlyIfHtml = previewOnlyIfHtml;
        this.showPrint = showPrint;
        this.dataCreationTimeComment = dataCreationTimeComment;
    }

    /**
     * When non-null, the view enables the "COMMENT" layout section and writes this text into
     * lblComment.
     */
    public LocalizeableObject getDataCreationTimeComment () {
        return dataCreationTimeComment;
    }

    public void setDataCreationTimeComment ( LocalizeableObject dataCreationTimeComment ) {
        this.dataCreationTimeComment = dataCreationTimeComment;
    }

    public boolean getShowDependentFilesInPreview () {
        return showDependentFilesInPreview;
    }
    

    public boolean getShowPrint () {
        return showPrint;
    }

    /**
     * Set to false to suppress print button (default is true)
     */
    public void setShowPrint ( boolean showPrint ) {
        this.showPrint = showPrint;
    }

    public boolean getPreviewOnlyIfHtml () {
        return previewOnlyIfHtml;
    }

    /**
     * Set to true to suppress general file list, if only previewable files are present (default is false)
     */
    public void setPreviewOnlyIfHtml ( boolean previewOnlyIfHtml ) {
        this.previewOnlyIfHtml = previewOnlyIfHtml;
    }

    public String getTarget () {
        return target;
    }

    public void setTarget ( String target ) {
        this.target = target;
    }

    public boolean getShowPreviews () {
        return showPreviews;
    }

    public void setShowPreviews ( boolean showPreviews ) {
        this.showPreviews = showPreviews;
    }

    public void setShowDependentFilesInPreview ( boolean showDependentFilesInPreview ) {
        this.showDependentFilesInPreview = showDependentFilesInPreview;
    }

    public File getChameleonZipFile () {
        return chameleonZipFile;
    }

    public void setChameleonZipFile ( File chameleonZipFile ) {
        this.chameleonZipFile = chameleonZipFile;
    }

    public String getTitle () {
        return title;
    }

    public void setTitle ( String title ) {
        this.title = title;
    }

    public boolean getShowZipFile () {
        return showZipFile;
    }

    public void setShowZipFile ( boolean showZipFile ) {
        this.showZipFile = showZipFile;
    }


}
