/*
 * Pass-through filter that writes a debug dump of each item to the flow log and returns the item
 * unchanged. The dump comes from ItemUtils.debug, shaped by an optional template, and an optional
 * message is placed on its own line above it.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.ItemUtils;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;

public class DebugFilter extends AbstractFilter {

    /**
     * Stays null unless a constructor sets it; in that case null is passed to ItemUtils.debug as
     * is.
     */
    private DocumentTemplate targetTemplate;
    private String message;


    public DebugFilter( Target target ) {
        super( target );
    }


    public DebugFilter( Target target, DocumentTemplate targetTemplate ) {
        super( target );
        this.targetTemplate = targetTemplate;
    }


    public DebugFilter( Target target, String message ) {
        super( target );
        this.message = message;
    }


    public DebugFilter( Target target, DocumentTemplate targetTemplate, String message ) {
        super( target );
        this.targetTemplate = targetTemplate;
        this.message = message;
    }


    @Override
    public FlowItem filter( FlowItem source, FlowContext context ) {

        String text = ItemUtils.debug( source, targetTemplate );

        // With message "after import" the logged text becomes "after import", then a newline, then
        // the dump.
        if (message != null) {
            text = message + "\n" + text;
        }

        context.getLog().log(
                new LogMessage( LogLevel.DEBUG, new LocalizedString( null, text ) )
        );

        return source;
    }

}
