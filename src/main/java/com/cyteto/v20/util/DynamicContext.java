/*
 * Supplies values to Velocity templates by resolving each variable name against a document on
 * demand. A lookup tries explicit replacements first, then documents registered by name (only in a
 * top-level context), and then the document's own fields. Field values are converted by type:
 * links and link collections become child contexts, other collections become lists, numbers become
 * int or double, flyer folders become FlyerFiles, and everything else becomes a string. Child
 * contexts are built by getResolvedInstance; they start with no replacements or named documents
 * and only copy the local-path flag. Any unknown non-null name resolves to an empty string rather
 * than null.
 */
package com.cyteto.v20.util;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.base.FlyerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;

import org.apache.velocity.context.Context;

public final class DynamicContext implements Context {

    private final Document document;

    private final HashMap<String, Object> replacements = new HashMap<>();
    private final HashMap<String, Document> contexts = new HashMap<>();

    /**
     * When true, flyer file entries and image fields resolve to local file paths instead of folder
     * URLs. Children copy the flag when they are created, so a later change on the parent does not
     * reach them.
     */
    public boolean useLocalFilePathForFlyerFields = false;
    private boolean isResolved = false;


    private DynamicContext( Document document ) {
        this.document = document;
    }

    /**
     * The document is also registered under the name Context, so Context resolves to a child
     * context of the same document. A null document gives null.
     */
    public static DynamicContext getInstance( Document document ) {

        if ( document == null ) {
            return null;
        }

        DynamicContext context = new DynamicContext( document );
        context.addContext( "Context", document );
        return context;

    }
    
    /**
     * The child has empty replacements and, because it is marked resolved, never looks up named
     * documents. A null document gives null, which get then turns into an empty string.
     */
    public DynamicContext getResolvedInstance( Document document ) {

        if ( document == null ) {
        	return null;
        }
        
        DynamicContext context = new DynamicContext( document );
        context.isResolved = true;
        context.useLocalFilePathForFlyerFields = this.useLocalFilePathForFlyerFields;
        
        return( context );
        
    }

    /**
     * Each value is stored as its toString text and overwrites any replacement that has the same
     * key.
     */
    public void addApplicationValues( ApplicationValues applicationValues ) {

        if ( applicationValues == null ) {
            return;
        }

        for ( Map.Entry<String, Value> entry : applicationValues.getValues().entrySet() ) {
            put( entry.getKey(), entry.getValue().toString() );
        }
        
    }

    
    public void addContext( String name, Document document ) {
        
    	if ( document == null ) {
    		return;
    	}
    	
    	contexts.put( name, document );
    	
    }
    
    
    @Override
    public Object get( final String variable ) {

        if ( variable == null ) {
            return null;
        }

        // A replacement stored as null is treated as absent, and the lookup falls through to the
        // document.
        Object replacement = replacements.get( variable );
        if ( replacement != null ) {
            return replacement;
        }

        if ( isResolved == false ) {
        	
        	Document result = contexts.get( variable );
        	if ( result != null ) {
        		
        		return( getResolvedInstance( result ) );
        		
        	}
        	
        }
        
        final Document context = document;
        Object result = null;

        // The name __flyer__ is matched case-insensitively and before the fields, so a field with
        // that name cannot be reached. A missing folder resolves to an empty string.
        if ( "__flyer__".equals( variable.toLowerCase() ) ) {
            final Folder folder = FlyerUtils.getFolder( context, false );
            
            result = getFlyerFolderFiles( folder );
        }
        else if ( context.has( variable ) ) {
            final String field = variable;
            final Value value = context.get( field );
            final byte type = context.getType( field );
            // 8: document link, 7: collection
            if ( type == 8 ) {
                // If loadSilent returns null for the link, getResolvedInstance also returns null
                // and the variable ends as an empty string.
                final Application application = document.getApplication();
                final DocumentLink link = value.documentLinkValue();
                result = getResolvedInstance( application.loadSilent( link ) );
            }
            else if ( type == 7 ) {
                final Value property = context.getProperty( variable, FieldProperty.DefaultType );
                // A collection counts as links when it has no DefaultType property or that
                // property is DOCUMENT_LINK. Null entries and links that load as null are skipped,
                // so the list may be shorter than the field.
                final boolean isDocumentLinkCollection = Value.isNull( property ) || "DOCUMENT_LINK".equals( property.stringValue() );
                final ValueList values = value.collectionValue();

                if ( isDocumentLinkCollection ) {
                    final List<DynamicContext> list = new List<>();
                    final Application application = document.getApplication();
                    for ( Value entry : values ) {
                        if ( Value.isNull( entry ) ) {
                            continue;
                        }
                        final Document entryContext = application.loadSilent( entry.documentLinkValue() );
                        if ( entryContext != null ) {
                            list.add( getResolvedInstance( entryContext ) );
                        }
                    }
                    result = list;
                }
                else {
                    // Any other collection becomes a list of each entry's String.valueOf text.
                    final List<String> list = new List<>( values.size() );
                    for ( Value entry : values ) {
                        list.add( String.valueOf( entry ) );
                    }
                    result = list;
                }
            }
            else if ( value.getType() == 1 ) {
                result = value.intValue();
            }
            else if ( value.getType() == 2 || value.getType() == 2 ) {
                result = value.doubleValue();
            }
            else {
                final boolean isFlyer = Value.toBoolean( context.getProperty( field, "FlyerFolderInfo" ) );
                final boolean isImage = Value.toBoolean( context.getProperty( field, "Image" ) );

                if ( isFlyer ) {
                    final Folder folder = FieldFlyerUtils.getFieldFolder( context, field, false );

                    result = getFlyerFolderFiles( folder );
                }
                else if ( isImage && useLocalFilePathForFlyerFields ) {
                    // Only the part after the last slash is decoded, e.g. a/b/c.png gives c.png,
                    // and with no slash the whole text is used. If no file is found, the result
                    // stays null and becomes an empty string.
                    String url = value.stringValue();

                    if ( url != null ) {
                        String id = url.substring( url.lastIndexOf( '/' ) + 1 );
                        id = FlyerUtils.decodeFileName( id );

                        final Application application = context.getApplication();
                        final File file = FlyerUtils.getFileFromFolderRevisionFileNameString( application, id );

                        if ( file != null ) {
                            result = file.toString();
                        }
                    }
                }
                else {
                    result = value.stringValue();
                }
            }
        }

        if ( result == null ) {
            result = "";
        }
        return result;
    }

    /**
     * A null folder gives null. Otherwise each file is listed by name with either its absolute
     * path or the folder's URL for it, and an empty folder yields an empty FlyerFiles.
     */
    private Object getFlyerFolderFiles( final Folder folder ) {
        if ( folder == null ) {
            return null;
        }

        final FlyerFiles result = new FlyerFiles();
        final java.util.List<File> files = folder.getAbsoluteFiles();

        if ( files.isEmpty() == false ) {
            if ( useLocalFilePathForFlyerFields ) {
                for ( File file : files ) {
                    result.add( file.getName(), file.getAbsolutePath() );
                }
            }
            else {
                for ( File file : files ) {
                    final String filename = file.getName();
                    final String url = folder.getFileUrl( filename );

                    result.add( filename, url );
                }
            }
        }

        return result;
    }

    public String toString() {
        return document.getDisplayName( false );
    }


    /**
     * Because get returns an empty string instead of null for any non-null name, this is true for
     * every non-null key; a null key is found only if it was stored as a replacement.
     */
    public boolean containsKey(Object key) {

        return( replacements.containsKey( key ) || ( get( key == null ? null : key.toString() ) != null ) );
        
    }
    

    public boolean containsKey(String key) {

        return( replacements.containsKey( key ) || ( get( key == null ? null : key ) != null ) );

    }

    public Object put(String key, Object replacement) {
        return replacements.put( key, replacement );
    }

    /**
     * A DynamicContext.List is stored as it is, and any other list is copied into one, so its text
     * form is comma-joined and later changes to the caller's list are not seen. A null list throws
     * NullPointerException.
     */
    public <T> Object put( String key, java.util.List<T> replacement ) {
        List<T> list;
        if ( replacement instanceof List ) {
            list = (List<T>) replacement;
        }
        else {
            list = new List<>( replacement );
        }

        return replacements.put( key, list );
    }

    /**
     * Returns only replacement keys, not field names or named documents.
     */
    public String[] getKeys() {
        return replacements.keySet().toArray( new String[0] );
    }

    /**
     * Removes only a replacement; a field with the same name becomes visible again.
     */
    public Object remove(Object key) {
        return replacements.remove( key );
    }

    public Object remove(String key) {
        return replacements.remove( key );
    }



    /**
     * Holds flyer files in the order the folder listed them; iterating yields each file's path or
     * URL.
     */
    public static final class FlyerFiles implements Iterable<String> {

        private final List<Entry> entries = new List<>();

        private FlyerFiles() {
        }

        private void add( final String name, final String path ) {
            entries.add( new Entry( name, path ) );
        }

        /**
         * A search wrapped in slashes is a regex that must match the whole name, so /.*\.pdf/ uses
         * .*\.pdf, while a lone / is too short and is a plain substring test. The first matching
         * entry's path or URL is returned, or an empty string when nothing matches or the search
         * is null.
         */
        public String find( final String search ) {

            if ( search == null ) {
                return "";
            }

            final boolean isRegex =
                search.length() >= 2
                && search.charAt( 0 ) == '/'
                && search.charAt( search.length() - 1 ) == '/';

            if ( isRegex ) {
                // Use a regex.
                final String regex = search.substring( 1, search.length() - 1 );

                for ( Entry entry : entries ) {
                    if ( entry.name.matches( regex ) ) {
                        return entry.toString();
                    }
                }
            }
            else {
                // Use string matching:
                for ( Entry entry : entries ) {
                    if ( entry.name.contains( search ) ) {
                        return entry.toString();
                    }
                }
            }

            return "";
        }

        @Override
        public Iterator<String> iterator() {
            return entries.stream().map( Entry::toString ).iterator();
        }

        /**
         * Both methods throw, so only iterator-based loops such as the enhanced for statement work
         * on this type.
         */
        @Override
        public void forEach( final Consumer<? super String> action ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Spliterator<String> spliterator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {

            return entries.toString();

        }

        /**
         * toString gives the path or URL, not the name, so a printed entry shows its location.
         */
        private static final class Entry {
            private final String name;
            private final String path;

            private Entry( final String name, final String path ) {
                this.name = name;
                this.path = path;
            }

            @Override
            public String toString() {
                return path;
            }
        }
    }

    /**
     * toString joins entries with a comma and a space and adds no brackets, e.g. a, b; an empty
     * list prints as an empty string, and a null entry prints as null.
     */
    public static class List<T> extends ArrayList<T> {
        public List(int initialCapacity) {
            super( initialCapacity );
        }

        public List() {
            super();
        }

        public List(Collection<T> c) {
            super( c );
        }

        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder();
            String separator = "";

            for ( T entry : this ) {
                result.append( separator );
                result.append( String.valueOf( entry ) );
                separator = ", ";
            }

            return result.toString();
        }
    }
}
