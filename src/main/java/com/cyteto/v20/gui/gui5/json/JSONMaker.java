/*
 * Turns GUI5 view fields and document values into the JSON protocol objects (Value, Field, Column,
 * Action, Structure) that a Reply or Gui5ViewJson carries to the client, and parses client JSON
 * back into document values. formatValuesForGui5 is the usual entry point: for each field it calls
 * createJSON, which picks the document holding the field and works out access, editability,
 * options and style, then delegates to the long createJSON overload. For collection fields that
 * overload either builds bulk-load rows from GridData or asks formatValuesForGui5 again for each
 * linked row view, merging the row values into the same Reply. makeField builds field descriptors
 * and, for list fields, a grid Structure whose leaf column names are stored on the view with
 * setGridColumns and later read back by getGridColumns. getStyle resolves colours from value-based
 * formats, the template and document properties, and updateJsonColors and createMeta copy those
 * colours into the output.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.jwt.SecretPassword;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.Location;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.html.Textarea;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.GridAction;
import com.cyteto.v20.gui.cgi.list.GroupAction;
import com.cyteto.v20.gui.cgi.list.ListAction;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Actions;
import com.cyteto.v20.gui.gui5.protocol.ActionsValue;
import com.cyteto.v20.gui.gui5.protocol.BulkLoadRows;
import com.cyteto.v20.gui.gui5.protocol.Column;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Field;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Structure;
import com.cyteto.v20.gui.gui5.protocol.Structures;
import com.cyteto.v20.gui.gui5.protocol.Value;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.protocol.Xtype;
import com.cyteto.v20.gui.gui5.views.EmptyView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.util.FieldUtils;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSONMaker {

    /**
     * Shorthand for the full overload: no column config, and values are added rather than merged
     * as grid rows.
     */
    public static void formatValuesForGui5(Gui5Application app, Gui5EnabledView view,
                                           Gui5Ref ref, List<String> fields,
                                           Reply result) {

        formatValuesForGui5(app, view, ref, fields, null, result, false);
    }

    public static void formatValuesForGui5(Gui5Application app, Gui5EnabledView view,
                                           Gui5Ref ref, List<String> fields,
                                           ColumnConfig columnConfig,
                                           Reply result, boolean isRow) {

        // Results go into the Reply's shared Values container, keyed by ref and field name, so
        // later calls for the same ref add to or merge with earlier entries. An EmptyView produces
        // nothing at all, not even problems.
        Values values = result.getValues();
        if (!(view instanceof EmptyView)) {

            // A null field list means every field of the view; it is copied into a new ArrayList
            // first, so the view's own collection is never changed.
            if (fields == null) {
                fields = new ArrayList<String>();
                J.addAll(fields, view.getFieldNames());
            }
            for (String field : fields) {
                // The name "*" skips the existence check and goes on to createJSON like an
                // ordinary field; any other unknown name adds an Error problem to the reply and is
                // skipped, so one bad name does not stop the other fields.
                if (!view.hasField(field) && !field.equals("*")) {
                    Problem problem = new Problem();
                    problem.ref = ref;
                    problem.message = Phrase.notAvailable(Loc.name("Field").append(field)
                            .append("in").append(view.getRef())).toString(app);
                    problem.setSeverity(Severity.Error);
                    result.addProblem(problem);
                } else {
                    // Grid columns come from what makeField stored earlier with setGridColumns;
                    // when they are null, createJSON may still recover them from a client
                    // structure.
                    List<String> gridColumns = view.getGridColumns(field);
                    GridData gridData = view.getGridData(field);
                    Value json = createJSON(view, field, result, null, gridColumns, columnConfig, gridData, isRow);
                    Document doc = view.getDocument();
                    // Only fields of type 0 are checked for the HtmlEditor property, and only when
                    // a column config is given, so the grid column of a row view gets marked for
                    // HTML editing.
                    if (doc != null && doc.has(field) && doc.getType(field) == 0) {
                        com.cyteto.v20.document.Value htmlEditorValue = doc.getProperty(field, "HtmlEditor");
                        if (com.cyteto.v20.document.Value.toBoolean(htmlEditorValue)) {
                            if (columnConfig != null) {
                                ListColumn listColumn = columnConfig.getColumn(field);
                                listColumn.setHtmlEditor(true);
                            }
                        }
                    }
                    // In row mode the new JSON is merged with any value already recorded for this
                    // ref and field, so data from an earlier pass over the same row (for example
                    // its actions) is kept when the entry is added again.
                    if (isRow) {
                        json.merge(values.getValue(ref, field));
                    }
                    values.addValue(ref, json);
                }
            }
        }
    }

    /**
     * Sends the current selection of collection fields into the Reply's selections container
     * rather than its values. It mirrors formatValuesForGui5, except that "*" gets no special
     * treatment and a non-collection field throws instead of adding a problem.
     */
    public static void formatSelectionsForGui5(Application app, Gui5EnabledView view,
                                               Gui5Ref ref, Iterable<String> fields,
                                               Reply result) {

        Values values = result.getSelections();
        if (!(view instanceof EmptyView)) {

            if (fields == null) {
                fields = view.getFieldNames();
            }
            for (String field : fields) {
                if (!view.hasField(field)) {
                    Problem problem = new Problem();
                    problem.ref = ref;
                    problem.message = Phrase.notAvailable(Loc.name("field").append(field)).toString(app);
                    problem.setSeverity(Severity.Error);
                    result.addProblem(problem);
                } else {
                    com.cyteto.v20.document.Value fieldValue = view.getFieldValue(field);
                    // Only type 7 values have a collectionValue with a selected subset; the subset
                    // is wrapped in a new document Value so value2json serialises it as an array.
                    if (fieldValue.getType() == 7) {
                        ValueList selection = fieldValue.collectionValue().getSelected();
                        Value json = new Value();
                        json.name = field;
                        json.value = value2json(new com.cyteto.v20.document.Value(selection));
                        values.addValue(ref, json);
                    } else {
                        throw new RuntimeException("Cannot get selection of field " + field
                                + " of type " + ValueType.forLegacy(fieldValue.getType()));
                    }
                }
            }
        }
    }

    /**
     * Converts each list entry with value2json and keeps null entries as JSON nulls, so positions
     * in the array match positions in the list. A null list gives null rather than an empty array.
     */
    public static JSONArray collection2json(ValueList collection) {

        if (collection == null)
            return null;

        JSONArray jsonArray = new JSONArray();
        for (com.cyteto.v20.document.Value value: collection) {
            if (value.isNull()) {
                // The cast picks the Object overload of put, so a real null slot is appended.
                jsonArray.put((Object) null);
            } else {
                jsonArray.put(JSONMaker.value2json(value));
            }
        }

        return jsonArray;
    }

    public static Object value2json(com.cyteto.v20.document.Value value) {

        return value2json(value, null);
    }

    /**
     * Maps a document value to a JSON-compatible Java object, chosen by type code. Dates (4) and
     * date-times (5) become strings via GUI5.formatDate, booleans (3) and numbers (1, 2) stay
     * primitive, collections (7) become JSONArrays, and everything else uses toString. A null
     * value gives an empty JSONArray for collections and JSONObject.NULL otherwise.
     */
    public static Object value2json(com.cyteto.v20.document.Value value, com.cyteto.v20.document.Value subType) {

        byte type = value.getType();
        if (J.notNull(value)) {
            if (type == 3) {
                return value.booleanValue();
            } else if (type == 4) {
                return GUI5.formatDate(value.dateValue().getTime(), true, false);
            } else if (type == 5) {
                return GUI5.formatDate(value.dateTimeValue().getTime(), true, true);
            } else if (type == 6) {
                // Type 6 is sent as its long value times 60. For example 90 becomes 5400;
                // json2value multiplies a number it receives for type 6 by 1000 before building a
                // Time.
                return value.longValue() * 60;
            } else if (type == 1) {
                // With SubType COLOR an integer is rendered as a six-digit upper-case hex colour.
                // For 255, toHexString gives "ff", which becomes "FF", is padded to "000000FF" and
                // cut to its last six characters, giving "#0000FF". Longer hex strings keep only
                // their lowest six digits.
                if (J.notNull(subType) && "COLOR".equals(subType.stringValue())) {
                    String h = "000000" + Long.toHexString(value.longValue()).toUpperCase();
                    return "#" + h.substring(h.length() - 6);
                }
                return value.longValue();
            } else if (type == 2) {
                double v = value.doubleValue();
                // JSON has no representation for NaN or infinity, so such doubles are sent as JSON
                // null.
                if (Double.isNaN(v) || Double.isInfinite(v))
                    return JSONObject.NULL;
                return v;
            } else if (type == 7) {
                return collection2json(value.collectionValue());
            } else {
                return value.toString();
            }
        } else {
            if (type == 7) {
                return new JSONArray();
            } else {
                return JSONObject.NULL;
            }
        }
    }

    /**
     * Inverse of value2json for values sent by the client. Null or JSONObject.NULL gives an empty
     * value of the requested type, date strings are parsed according to type 4 or 5, and numbers
     * for type 6 are turned into a Time. Every other case falls through to ValueUtils.fromObject
     * with the list entry type.
     */
    public static com.cyteto.v20.document.Value json2value(Object json, byte type, Byte listEntryType)
            throws ParseException, UnsupportedValueTypeException {

        if (J.isNull(json) || JSONObject.NULL.equals(json)) {
            return new com.cyteto.v20.document.Value(type);
        } else if (json instanceof String && type == 4) {
            return new com.cyteto.v20.document.Value(new DateTime(GUI5.parseDate((String) json, true, false)), type);
        } else if (json instanceof String && type == 5) {
            return new com.cyteto.v20.document.Value(new DateTime(GUI5.parseDate((String) json, true, true)), type);
        } else if (json instanceof Integer && type == 6) {
            DateTime midnight = new DateTime();
            // The client number is multiplied by 1000 before it is turned into a Time (5400
            // becomes 5,400,000), and the Time is then placed on the date of a fresh DateTime.
            Time time = new Time(((Integer) json).intValue() * 1000);
            return new com.cyteto.v20.document.Value(time.createDate(midnight));
        } else if (json instanceof Long && type == 6) {
            DateTime midnight = new DateTime();
            Time time = new Time(((Long) json).longValue() * 1000);
            return new com.cyteto.v20.document.Value(time.createDate(midnight));
        } else {
            return ValueUtils.fromObject(json, listEntryType);
        }
    }

    /**
     * Builds an editor Field for a template field that has no view, document or reply.
     * isListColumn is true, so the list branch of the last makeField never creates a grid
     * structure; createColumn uses this for the editors of linked-template columns.
     */
    public static Field makeField(Application app, DocumentTemplate template, DocumentField type) {

        DocumentFieldWrapper fieldWrapper = new DocumentFieldWrapper(type);
        FieldComponent fieldComponent = new FieldComponent(type.getName(), null);
        return makeField(null, app, template, fieldWrapper, fieldComponent, type, true, null, null);
    }

    /**
     * Builds a Field for a component on a live view. The name comes from the layout field when
     * there is one, otherwise from the component, and that name selects both the template and the
     * DocumentField.
     */
    public static Field makeField(Gui5EnabledView view, com.cyteto.v20.gui.layouts.Field fieldWrapper,
                                  FieldComponent component, Gui5ViewJson result, ColumnConfigContainer columnConfigContainer) {

        String name = fieldWrapper != null ? fieldWrapper.getName() : component.getName();
        return makeField(view, view.getApplication(), view.getTemplate(name), fieldWrapper, component, view.getDocumentField(name), false, result, columnConfigContainer);
    }

    private static Field makeField(Gui5EnabledView view, Application app, DocumentTemplate template,
                                   com.cyteto.v20.gui.layouts.Field fieldWrapper, FieldComponent fieldComponent,
                                   DocumentField type, boolean isListColumn, Gui5ViewJson result, ColumnConfigContainer columnConfigContainer) {

        Document doc = view == null ? null : view.getDocument();
        Gui5Ref ref = view == null ? null : view.getRef();

        // When the view's main document lacks the field, a standard view's non-persistent document
        // is used, so fields that exist only there still get a description with their properties.
        if (doc != null && !doc.has(type.getName()) && (view instanceof Gui5StandardView)) {
            doc = ((Gui5StandardView) view).getNonPersistentDocument();
        }

        FieldDescription description = FieldUtils.createFieldDescription(app, null, fieldWrapper, template, doc,
                columnConfigContainer, fieldComponent, ref, type);
        boolean persistent = doc == null || doc.getChangeState().isPersistent();
        return makeField(app, ref, result, description, isListColumn, persistent, view);
    }

    /**
     * Creates the Field from its description. When the field's xtype is a list, it is not itself a
     * list column and a result is being built, this also creates its grid Structure, columns and
     * actions in that result.
     */
    private static Field makeField(Application app, Gui5Ref ref, Gui5ViewJson result,
                                   FieldDescription description, boolean isListColumn, boolean persistent, Gui5EnabledView view) {

        String fieldName = description.getName();
        Field field = new Field(app, view != null ? view.getDocument() : null, description, isListColumn);

        // Column config creation (if needed):
        //
        if (field.getXtype().isList() && (!isListColumn) && result != null) {
            // The grid is keyed as "Grid/<view ref>/<field>", the same key createJSON uses to look
            // up the client structure. The second argument to getView presumably creates the entry
            // when it is missing, since the code uses it without a null check.
            Gui5Ref columnConfigRef = new Gui5Ref("Grid/" + ref + "/" + fieldName);
            Structure structure = result.getStructures().getView(columnConfigRef, true);
            structure.selectable = true;
            List<Column> cols = structure.getColumns();
            // Columns and actions are built only while the structure has no columns, so repeated
            // makeField calls for the same grid do not add duplicate actions to the result.
            if (cols.isEmpty()) {
                createColumns(app, structure, description);
                ListConfig listConfig = description.getListConfig();
                for (RowAction rowAction : J.iterable(listConfig.getRowActions())) {
                    // initRowActions runs only once at least one row action exists. Conditional
                    // row actions are left out here because they depend on the row and are added
                    // per row in createJSON and bulkLoad.
                    structure.initRowActions();
                    if (!rowAction.isConditionalRowAction()) {
                        Action action = createActionFromRowAction(rowAction, ref, fieldName, app);
                        structure.addRowAction(action.getActionString());
                        result.getActions().add(action);
                    }
                }
                for (ListAction listAction : J.iterable(listConfig.getListActions())) {
                    Action action = createActionFromListAction(listAction, ref, fieldName, app);
                    structure.addListAction(action.getActionString());
                    result.getActions().add(action);
                }
                for (GroupAction groupAction : J.iterable(listConfig.getGroupActions())) {
                    Action action = createActionFromGroupAction(groupAction, ref, fieldName, app);
                    structure.addGroupAction(action.getActionString());
                    result.getActions().add(action);
                }
                for (GridAction gridAction : J.iterable(listConfig.getGridActions())) {
                    Action action = createActionFromGridAction(gridAction, ref, fieldName);
                    structure.addGroupAction(action.getActionString());
                    result.getActions().add(action);
                }
                structure.setGroupField(listConfig.getGroupField());
            }
            // The state id is updated on every call, even when the columns already existed.
            structure.setStateId(description.getStateId());
            if (view != null) {
                // Only leaf column names are stored on the view; formatValuesForGui5 reads them
                // back with getGridColumns as the fields to load for each row.
                List<String> columnNames = getColumnNames(cols);
                view.setGridColumns(fieldName, columnNames);
            }
        }

        return field;
    }

    /**
     * Flattens a column tree into its leaf names, depth first. A parent with children contributes
     * only the children. For example [P{A, C}, B] gives [A, C, B].
     */
    private static List<String> getColumnNames(List<Column> columns) {

        List<String> names = new ArrayList<String>();

        for (Column column : columns) {
            List<Column> childColumns = column.getChildColumns();
            if (childColumns != null && childColumns.size() > 0) {
                names.addAll(getColumnNames(childColumns));
            } else {
                names.add(column.name);
            }
        }

        return names;
    }

    /**
     * Rebuilds the structure's column list from the description's column config, after clearing it
     * first. Columns with a parent are grouped under a synthetic parent column. When the field
     * limits linked documents to a datastore and type, that template is used to type each column
     * and to give it an editor.
     */
    public static List<Column> createColumns(Application app, Structure structure, FieldDescription config) {

        List<Column> cols = structure.getColumns();
        cols.clear();

        DocumentTemplate linkedTemplate = null;
        String[] allowedDocumentType = config.parseAllowedDocumentType();
        if (allowedDocumentType != null) {
            // parseAllowedDocumentType returns a two-element array: datastore name first, then
            // document type.
            String datastore = allowedDocumentType[0];
            String type = allowedDocumentType[1];
            linkedTemplate = app.getTemplate(datastore, type);
        }

        Map<String, Column> parentColumnsByName = new HashMap<String, Column>();

        ColumnConfig columnsConfig = config.getColumnConfig();
        for (ListColumn columnConfig: columnsConfig.getColumns()) {
            FieldDescription columnFieldDescription = columnConfig.getFieldDescription();
            Column column = createColumn(app, columnConfig, linkedTemplate, columnFieldDescription);
            String parentName = columnConfig.getParent();
            if (parentName != null) {
                // A parent column is created the first time one of its children appears, so it
                // takes that child's position in the list. Its name is set to null, which keeps it
                // out of the leaf names that getColumnNames collects. For example configs A(parent
                // P), B, C(parent P) give [P{A, C}, B].
                Column parentColumn = parentColumnsByName.get(parentName);
                if (parentColumn == null) {
                    ListColumn parentColumnConfig = columnsConfig.getParentColumn(parentName, true);
                    parentColumn = createColumn(app, parentColumnConfig, linkedTemplate, null);
                    parentColumn.name = null;
                    parentColumnsByName.put(parentName, parentColumn);
                    cols.add(parentColumn);
                } else {
                    parentColumn = parentColumnsByName.get(parentName);
                }
                parentColumn.addChildColumn(column);
            } else {
                cols.add(column);
            }
        }
        return cols;
    }

    /**
     * Turns a configured row action into a protocol Action whose name is "RowAction_" plus the
     * configured name, bound to the given ref and field. Caption and tooltip are localised for
     * app, and a confirm text is set only when confirmation is on and the text is not empty.
     */
    public static Action createActionFromRowAction(RowAction rowAction, Gui5Ref ref, String fieldName, Application app) {

        String actionName = "RowAction_" + rowAction.getName();
        ActionString actionString = new ActionString(false, ref, fieldName, actionName, null);
        Action action = new Action(actionString);
        action.setAction(actionName);
        action.setCaption(rowAction.getCaption().toString(app));
        action.setTooltip(rowAction.getTooltip().toString(app));
        action.setIcon(GUI5.iconUrl(rowAction.getIcon(), false));
        if (rowAction.isConfirm()) {
            action.setConfirm(true);
            if (J.notEmpty(rowAction.getConfirmText())) {
                action.setConfirmText(rowAction.getConfirmText());
            }
        }
        return action;
    }

    /**
     * Same pattern with the prefix "ListAction_": no tooltip and no confirmation, and the icon URL
     * is always set.
     */
    public static Action createActionFromListAction(ListAction listAction, Gui5Ref ref, String fieldName, Application app) {

        String actionName = "ListAction_" + listAction.getName();
        ActionString actionString = new ActionString(false, ref, fieldName, actionName, null);
        Action action = new Action(actionString);
        action.setAction(actionName);
        action.setCaption(listAction.getCaption().toString(app));
        action.setIcon(GUI5.iconUrl(listAction.getIcon(), false));
        return action;
    }

    /**
     * Same pattern with the prefix "GroupAction_"; the icon is set only when one is configured.
     */
    private static Action createActionFromGroupAction(GroupAction groupAction, Gui5Ref ref, String fieldName, Application app) {

        String actionName = "GroupAction_" + groupAction.getName();
        ActionString actionString = new ActionString(false, ref, fieldName, actionName, null);
        Action action = new Action(actionString);
        action.setAction(actionName);
        action.setCaption(groupAction.getCaption().toString(app));
        String icon = groupAction.getIcon();
        if (icon != null) {
            action.setIcon(GUI5.iconUrl(icon, false));
        }
        return action;
    }

    /**
     * Same pattern with the prefix "GridAction_". The caption is the raw action name, since no
     * Application is passed in to localise it. Confirmation is handled as for row actions.
     */
    public static Action createActionFromGridAction(GridAction gridAction, Gui5Ref ref, String fieldName) {

        String actionName = "GridAction_" + gridAction.getName();
        ActionString actionString = new ActionString(false, ref, fieldName, actionName, null);
        Action action = new Action(actionString);
        action.setAction(actionName);
        action.setCaption(gridAction.getName());
        String icon = gridAction.getIcon();
        if (icon != null) {
            action.setIcon(GUI5.iconUrl(icon, false));
        }
        if (gridAction.isConfirm()) {
            action.setConfirm(true);
            if (J.notEmpty(gridAction.getConfirmText())) {
                action.setConfirmText(gridAction.getConfirmText());
            }
        }
        return action;
    }

    /**
     * Builds one protocol column from its list config. With a linked template the column takes its
     * type, editor and read-only flag from the linked field. Otherwise it takes its xtype from the
     * column's own value type, defaulting to STRING, and flags the special _Value and _Caption
     * columns.
     */
    private static Column createColumn(Application app, ListColumn columnConfig,
                                       DocumentTemplate linkedTemplate, FieldDescription columnFieldDescription) {

        Column column = new Column();
        column.setConfig(app, columnConfig);
        if (linkedTemplate != null) {
            DocumentField linkedType = linkedTemplate.getField(columnConfig.getOriginalField());
            if (linkedType != null) {
                // The type from the linked field is used only when the column config has not
                // already set an xtype.
                if (column.xtype == null) {
                    column.setType(linkedType.getType());
                }
                column.editor = makeField(app, linkedTemplate, linkedType);
                // The editor's name is cleared, so the editor is identified by its column and not
                // by a field name.
                column.editor.name = null;
                column.setReadonly(column.editor.readonly);
                // A unit from the column's own description overrides the unit taken from the
                // linked template field.
                if (columnFieldDescription != null && columnFieldDescription.getUnit() != null) {
                    column.editor.unit = columnFieldDescription.getUnit();
                }
            }
        } else {
            Xtype xtype = null;
            if (columnFieldDescription != null) {
                ValueType valueType = columnFieldDescription.getValueType();
                if (valueType != null) {
                    // The value type goes through its legacy byte code to find the matching Xtype.
                    // A null result leaves the editor unset and falls back to STRING.
                    xtype = Xtype.forLegacy(valueType.toLegacy());
                }
            }
            if (xtype != null) {
                column.xtype = xtype.name();
                column.editor = makeField(app, null, null, columnFieldDescription, true, true, null);
                column.editor.name = null;
            } else {
                if (column.xtype == null) {
                    column.xtype = Xtype.STRING.name();
                }
            }
            // These names match the row keys written by the simple bulkLoad overload, "_Value" and
            // "_Caption". The flags are set only in the branch without a linked template.
            if ("_Value".equals(column.name)) {
                column.isValue = true;
            } else if ("_Caption".equals(column.name)) {
                column.isCaption = true;
            }
        }
        return column;
    }

    /**
     * Works out the text area size for a component and can promote a string field to an AREA
     * xtype. Each dimension is taken from the first source present, in order: layout dimension,
     * TextRows or TextColumns property, then a value derived from Size. A component that already
     * has a positive size keeps it.
     */
    public static void setTextColumnsRows(com.cyteto.v20.gui.layouts.Field fieldWrapper,
                                          FieldComponent component, Document doc, String fieldName, Field field, boolean hasOptions) {

        Dimension dimension = fieldWrapper.getDimension();
        int rows = 0;
        if (dimension != null) {
            rows = dimension.y;
        } else if (doc.getProperty(fieldName, "TextRows") != null) {
            rows = doc.getProperty(fieldName, "TextRows").intValue();
        } else if (doc.getProperty(fieldName, "Size") != null) {
            int size = doc.getProperty(fieldName, "Size").intValue();
            // Row counts derived from Size come from Textarea.defaultTextRows.
            rows = Textarea.defaultTextRows(size);
        }
        if (rows > 0 && component.getTextRows() <= 0) {
            component.setTextRows(rows);
        }

        int cols = 0;
        byte type = doc.getType(fieldName);
        if (dimension != null) {
            cols = dimension.x;
        } else if (doc.getProperty(fieldName, "TextColumns") != null) {
            cols = doc.getProperty(fieldName, "TextColumns").intValue();
        } else if (type == 1 || type == 2) {
            cols = 7;
        } else if (doc.getProperty(fieldName, "Size") != null) {
            int size = doc.getProperty(fieldName, "Size").intValue();
            // Size is clamped into columns: 120 gives 80, 0 or negative gives 10, and 40 stays 40.
            cols = size > 80 ? 80 : (size <= 0 ? 10 : size);
        }
        if (cols > 0 && component.getTextColumns() <= 0) {
            component.setTextColumns(cols);
        }

        // A type 0 field without options that ends up with more than one row becomes AREA, unless
        // it is already an image or HTML field.
        if (!hasOptions && field != null && type == 0 && component.getTextRows() > 1) {
            Xtype xtype = field.getXtype();
            if (!xtype.isImage() && !xtype.isHtml()) {
                field.setXtype(Xtype.AREA);
            }
        }

        // Special confirm button settings:
        //
        if (Migration.showConfirmButton(doc, doc.getIndex(fieldName))) {
            // Whether the confirm button is shown is decided by Migration from the document and
            // field index; it only sets a flag on the Field, which may be null.
            if (field != null) {
                field.setConfirmable(true);
            }
        }
    }

    /**
     * Public shorthand: reads the field's current value from the view, passes no column config and
     * does not merge as a row.
     */
    public static Value createJSON(Gui5EnabledView view, String field, Reply result,
                                   Gui5Ref actionTarget, List<String> gridColumns, GridData gridData) {

        return createJSON(view, field, result, actionTarget, gridColumns, null, gridData, false);
    }

    private static Value createJSON(Gui5EnabledView view, String field, Reply result,
                                    Gui5Ref actionTarget, List<String> gridColumns, ColumnConfig columnConfig, GridData gridData, boolean isRow) {

        return createJSON(view, field, view.getFieldValue(field), result, actionTarget,
                gridColumns, columnConfig, gridData, isRow);
    }

    /**
     * Builds JSON for a field whose values are the given drop-down options, for example a
     * selection list served as a grid. The result is not editable, allows null, has access 2 (the
     * same as for a field missing from the document) and always passes the options through. As a
     * result bulkLoad escapes HTML in option strings and does not register a commit-buffer bulk
     * load.
     */
    public static Value createJSON(Gui5EnabledView view, String field, List<String> gridColumns, DropDownOptions options,
                                   Reply result, GridData gridData) {

        Gui5Application app = (Gui5Application) view.getApplication();
        com.cyteto.v20.document.Value fieldValue = new com.cyteto.v20.document.Value(options.getOptions());
        Document doc = view.getDocument();
        int idx = doc.getIndex(field);
        if (idx < 0 && (view instanceof Gui5StandardView)) {
            doc = ((Gui5StandardView) view).getNonPersistentDocument();
            idx = doc.getIndex(field);
        }

        byte type = doc.getType(idx);
        com.cyteto.v20.document.Value defaultType;
        // The default type follows the field type: 0 gives STRING and 1 gives INTEGER, and other
        // types use the field's DefaultType property. Any default type other than DOCUMENT_LINK
        // makes bulkLoad produce simple _Value/_Caption rows.
        if (type == 0) {
            defaultType = new com.cyteto.v20.document.Value("STRING");
        } else if (type == 1) {
            defaultType = new com.cyteto.v20.document.Value("INTEGER");
        } else {
            defaultType = view.getFieldProperty(field, "DefaultType");
        }
        Style style = getStyle(doc, field, app, null);
        return createJSON(app, fieldValue, null, field, idx, false, true, false, false, false, options, false,
                result, null, null, null, (byte) 2, gridColumns,
                null, defaultType, null, null, style, view, gridData, false);
    }


    public static Value createJSON(Gui5EnabledView view, String field, com.cyteto.v20.document.Value fieldValue, Reply result,
                                   Gui5Ref actionTarget, List<String> gridColumns, GridData gridData) {

        return createJSON(view, field, fieldValue, result, actionTarget, gridColumns, null, gridData, false);
    }

    /**
     * Gathers everything the long createJSON overload needs from the view: the document and index
     * holding the field, access, flags, options, style and, for collections, read-only state,
     * conditional row actions and grid columns.
     */
    private static Value createJSON(Gui5EnabledView view, String field, com.cyteto.v20.document.Value fieldValue, Reply result,
                                    Gui5Ref actionTarget, List<String> gridColumns, ColumnConfig columnConfig, GridData gridData, boolean isRow) {

        Gui5Application app = (Gui5Application) view.getApplication();
        LocalizeableObject displayValue = null;
        Boolean readOnlyList = null;
        ConditionalRowActions conditionalRowActions = null;
        Gui5Ref viewRef = view.getRef();

        byte valueType = fieldValue.getType();
        // A standard view's non-persistent document is tried first. When it lacks the field (idx <
        // 0), the view's own document is used, as in getDocumentBasedOnFieldExistence.
        Document doc = getDocumentBasedOnFieldExistence(view, field);
        int idx = doc != null ? doc.getIndex(field) : -1;
        if (view instanceof Gui5StandardView) {
            doc = ((Gui5StandardView) view).getNonPersistentDocument();
            if (doc != null) {
                idx = doc.getIndex(field);
            }
        }
        if (idx < 0) {
            doc = view.getDocument();
            idx = doc.getIndex(field);
        }

        // Fields present only on the view and not in the document still count as present for
        // editability, but get access 2 and allow null.
        boolean hasField = idx > -1;
        boolean defaultPresent = hasField || view.hasField(field);
        byte access = hasField ? doc.getAccess(idx) : (byte) 2;
        boolean editable = defaultPresent && view.isFieldEnabled(field);

        boolean nullAllowed = !hasField || view.isNullAllowed(field);

        boolean descriptive = hasField && doc.isDescriptive(idx);
        boolean readableWithExistence = hasField && doc.isReadableWithExistence(idx);
        boolean dirty = hasField && view.isDirty(field);
        com.cyteto.v20.document.Value subType = hasField ? view.getFieldProperty(field, "SubType") : null;
        com.cyteto.v20.document.Value defaultType = hasField ? view.getFieldProperty(field, "DefaultType") : null;

        // hasOptions stays null when there is no reply, so the options branch in createJSON is
        // skipped entirely.
        Boolean hasOptions = hasField && result != null ? view.hasOptions(field) : null;
        com.cyteto.v20.document.Value secret = hasField ? doc.getProperty(idx, FieldProperty.Secret) : null;
        com.cyteto.v20.document.Value isSelectBox = hasField ? doc.getProperty(idx, FieldProperty.IsSelectBox) : null;
        Style style = getStyle(doc, field, app, columnConfig);
        if (valueType == 7) {
            com.cyteto.v20.document.Value forceReadOnlyList = hasField ? view.getFieldProperty(field, FieldProperty.ForceReadOnlyList) : null;
            // Note the inversion: this local is set to false when the field is absent, forced
            // read-only, or has a default type other than DOCUMENT_LINK, and createJSON turns
            // false into result.readOnlyList = true, which is what enables bulk loading.
            if (!defaultPresent || com.cyteto.v20.document.Value.toBoolean(forceReadOnlyList)
                    || defaultType != null && !"DOCUMENT_LINK".equals(defaultType.stringValue())) {
                readOnlyList = false;
            }
            conditionalRowActions = DocumentUtils.getConditionalRowActions(fieldValue.collectionValue(), app);
            // When no grid columns were passed, the top-level call recovers them from the
            // structure the client sent, flattened to leaf names. Row calls skip this lookup.
            if (result != null && gridColumns == null && !isRow) {
                Structures structures = result.getStructures(false);
                Structure clientStructure = null;
                if (structures != null) {
                    clientStructure = structures.get(new Gui5Ref("Grid/" + viewRef + "/" + field));
                }
                if (clientStructure != null) {
                    gridColumns = new ArrayList<String>();
                    for (Column column : clientStructure.getColumnsFlat()) {
                        gridColumns.add(column.name);
                    }
                }
            }
        }

        // Display values are fetched only for types 8, 0, 1 and 7, the types whose caption
        // createJSON uses.
        if (hasField && (valueType == 8
                || valueType == 0
                || valueType == 1
                || valueType == 7)) {
            displayValue = view.getDisplayValue(field);
        }
        Value json = createJSON(app, fieldValue, displayValue, field, idx, editable, nullAllowed, descriptive, dirty,
                hasOptions, null, readOnlyList, result, viewRef, conditionalRowActions,
                actionTarget, access, gridColumns, subType, defaultType, secret, isSelectBox,
                style, view, gridData, readableWithExistence);
        return json;
    }


    /**
     * Builds the small reply for a committed field value: a null value marked dirty, plus a
     * caption for links (8), or for types 0 and 1 when the field has options, and current colours.
     * Unknown fields get only name, null value and dirty.
     */
    public static Value createJsonForValueCommit(Gui5EnabledView view, String field) {

        Value valueJson = new Value();
        valueJson.name = field;
        boolean hasField = view.hasField(field);
        if (hasField) {
            byte valueType = view.getFieldValue(field).getType();
            if (valueType == 8 || ((valueType == 0 || valueType == 1)
                    && view.hasOptions(field))) {
                valueJson.caption = view.getDisplayValue(field).toString(view.getApplication());
            }
            Document doc = getDocumentBasedOnFieldExistence(view, field);
            Application app = view.getApplication();
            Style style = getStyle(doc, field, app, null);
            updateJsonColors(valueJson, style);
        }

        valueJson.value = null;
        valueJson.dirty = true;
        return valueJson;
    }

    /**
     * Does nothing for a null style. Otherwise both colours are first set to "" and then
     * overwritten by non-null style colours, so a colour missing from the style is sent as ""
     * rather than left out; getStyle uses "" in the same way to clear colours.
     */
    private static void updateJsonColors(Value json, Style style) {

        if (json == null || style == null) {
            return;
        }
        json.backgroundColor = "";
        json.foregroundColor = "";
        if (style.bgColor != null) {
            json.backgroundColor = style.bgColor;
        }
        if (style.fgColor != null) {
            json.foregroundColor = style.fgColor;
        }
        return;
    }

    /**
     * Returns a standard view's non-persistent document when it contains the field, otherwise the
     * view's main document; null for a null view.
     */
    private static Document getDocumentBasedOnFieldExistence(Gui5EnabledView view, String field) {

        if (view == null) {
            return null;
        }
        Document doc = null;
        int idx = -1;
        if (view instanceof Gui5StandardView) {
            doc = ((Gui5StandardView) view).getNonPersistentDocument();
            if (doc != null && field != null) {
                idx = doc.getIndex(field);
            }
        }
        if (idx < 0) {
            doc = view.getDocument();
        }
        return doc;
    }

    /**
     * Builds the final Value from values that were already resolved. In order it checks access,
     * sets editable, required and options flags, fills the value (bulk rows, per-row grid values,
     * access text or value2json), masks secrets, and resolves captions for links, lists and option
     * fields. Colours are applied last.
     */
    public static Value createJSON(Gui5Application app, com.cyteto.v20.document.Value fieldValue,
                                   LocalizeableObject displayValue, String field, int docIndex,
                                   boolean editable, boolean nullAllowed,
                                   boolean descriptive, boolean dirty, Boolean hasOptions, DropDownOptions options,
                                   Boolean readOnlyList, Reply reply,
                                   Gui5Ref ref, ConditionalRowActions conditionalRowActions,
                                   Gui5Ref actionTarget, byte access, List<String> gridColumns,
                                   com.cyteto.v20.document.Value subType, com.cyteto.v20.document.Value defaultType,
                                   com.cyteto.v20.document.Value secret, com.cyteto.v20.document.Value isSelectBox, Style style,
                                   Gui5EnabledView view, GridData gridData, boolean readableWithExistence) {

        Value result = new Value();
        result.name = field;

        // Access 0 always hides the value. Access 1 hides it unless the field is descriptive or
        // readable with existence; in that case it passes here but the value is still replaced by
        // the access text further down.
        if (access == 0) {
            result.access = (byte) 0;
            result.editable = false;
            result.value = Loc.access("Access denied").toString(app);
        } else if (access == 1 && (!descriptive) && (!readableWithExistence)) {
            result.access = (byte) 0;
            result.editable = false;
            result.value = Loc.access("Access denied").toString(app);
        } else {

            result.editable = editable;
            if (editable && !nullAllowed) {
                result.required = true;
            }

            byte fieldValueType = fieldValue.getType();

            if (hasOptions != null && hasOptions) {
                if (editable) {
                    boolean isListField = fieldValueType == 7;
                    // Editable option fields are sent as "update" or "true", as decided by
                    // Value.isUpdateOptions from whether the field is a list and has IsSelectBox.
                    // The caption is then set whether or not the field is editable.
                    boolean isUpdateOptions = Value.isUpdateOptions(isListField, com.cyteto.v20.document.Value.toBoolean(isSelectBox));
                    result.hasOptions = isUpdateOptions ? "update" : "true";
                }
                if (displayValue == null) {
                    result.caption = "";
                } else {
                    result.caption = displayValue.toString(app);
                }
            }
            if (readOnlyList != null && !readOnlyList) {
                result.readOnlyList = true;
            }

            result.dirty = dirty;

            if (fieldValueType == 7 && gridColumns != null && J.isTrue(result.readOnlyList)) {

                // Include only the given grid columns.
                //
                result.bulkLoad = true;
                // Bulk loading needs a collection, known grid columns and readOnlyList set to
                // true. Anything else falls through to the per-row path or to plain value2json
                // below.
                ValueList collection = fieldValue.collectionValue();

                FieldComponent fieldComponent = (FieldComponent) view.get(field);
                ColumnConfig columnConfig = null;
                if (fieldComponent != null) {
                    columnConfig = fieldComponent.getColumnConfig();
                }

                // Non-link default types produce simple value/caption rows. A commit-buffer bulk
                // load is registered only when no options were passed.
                if (defaultType != null && !"DOCUMENT_LINK".equals(defaultType.stringValue())) {

                    com.cyteto.v20.document.Value groupSeparator = view.getFieldProperty(field, "SelectionGroupSeparator");

                    result.value = bulkLoad(view, field, collection, J.notNull(groupSeparator)?groupSeparator.stringValue():null, options);
                    if (options == null) {
                        app.getCommitBuffer().addBulkload(view.getRef(), field, null);
                    }
                } else {

                    if (gridData == null) {
                        // No grid data yet, wrap the list values.
                        //
                        gridData = new ValueListGridData(app, collection, options);
                    }

                    DocumentField fieldType = view.getDocumentField(field);
                    // For collection-typed fields with AllowedDocumentType, the bulk load is
                    // registered together with that type.
                    if (fieldType.getType() == 7) {
                        com.cyteto.v20.document.Value allowedType = view.getFieldProperty(field, "AllowedDocumentType");
                        if (allowedType != null) {
                            app.getCommitBuffer().addBulkload(view.getRef(), field, allowedType.stringValue());
                        }
                    }
                    result.value = bulkLoad(app, view, collection, gridColumns, columnConfig, options, conditionalRowActions,
                            J.onNull(actionTarget, ref), field, reply, gridData);
                }
            }

            if (result.value == null) {
                // With access 1 and the field in the document but not descriptive, only its
                // existence may be shown. For example access 1 with readableWithExistence true
                // gets past the first check and arrives here, so the value becomes the access
                // text.
                if (access == 1 && docIndex != -1 && !descriptive) {
                    result.value = Loc.access("Access denied").toString(app);
                } else {
                    result.value = value2json(fieldValue, subType);
                }

                // Without bulk loading, each linked row gets its own view and its grid columns are
                // written into the same reply as separate row entries. The result's value stays
                // the raw link list unless row colours are requested.
                if (reply != null && fieldValueType == 7 && gridColumns != null) {
                    Actions actions = reply.getActions();
                    Values values = reply.getValues();
                    BulkLoadRows extendedListJson = null;

                    String bgCol = getGridRowColorSource(view.getDocumentField(field));
                    if (bgCol != null) {
                        extendedListJson = new BulkLoadRows();
                    }

                    Map<Location, ViewComponent> fieldComponents = view.getForName(field);
                    ColumnConfig columnConfigWrapper = null;
                    if (!J.isEmpty(fieldComponents)) {
                        Map.Entry<Location, ViewComponent> fieldComponentEntry = fieldComponents.entrySet().iterator().next();
                        FieldComponent fieldComponent = (FieldComponent) fieldComponentEntry.getValue();
                        columnConfigWrapper = fieldComponent.getColumnConfig();
                    }

                    for (com.cyteto.v20.document.Value rowValue : fieldValue.collectionValue()) {
                        if (rowValue.getType() == 8) {
                            DocumentLink link = rowValue.documentLinkValue();
                            if (link != null) {
                                try {
                                    Gui5Ref rowRef = new Gui5Ref(link);
                                    // New unsaved rows are put into the commit buffer before
                                    // getView, so a view for them exists when it is requested.
                                    updateCommitBuffer(view, link, rowRef, app);
                                    Gui5EnabledView rowView = app.getView(rowRef, true, view, true, link.checkDocument());
                                    if (columnConfigWrapper == null) {
                                        ViewComponent viewComponent = view.get(field);
                                        if (viewComponent instanceof FieldComponent) {
                                            FieldComponent fieldComponent = (FieldComponent)viewComponent;
                                            columnConfigWrapper = fieldComponent.getColumnConfig();
                                        }
                                    }

                                    // isRow true makes formatValuesForGui5 merge with earlier
                                    // values for this row, and passes the grid's column config so
                                    // HTML editor columns can be marked.
                                    formatValuesForGui5(app, rowView, rowRef, gridColumns, columnConfigWrapper, reply, true);
                                    if (extendedListJson != null) {
                                        Gui5JSONObject rowJson = new Gui5JSONObject();
                                        rowJson.put("ref", rowRef.toString());
                                        String json = createMeta(getBackgroundColor(rowView.getDocument(), bgCol, app, null), null, null);
                                        if (json != null) {
                                            rowJson.put("meta", json);
                                        }
                                        extendedListJson.add(rowJson);
                                    }
                                    // The row entry was just added by formatValuesForGui5, so
                                    // values.get(rowRef) finds it. Conditional actions are
                                    // attached both to the row and to the reply's global action
                                    // list.
                                    ActionsValue actionsValue = values.get(rowRef).getActions(false);
                                    if (conditionalRowActions != null) {
                                        for (RowAction rowAction : conditionalRowActions.getConditionalRowActions((View) view, rowValue)) {
                                            Action conditionalAction = createActionFromRowAction(rowAction, J.onNull(actionTarget, ref), rowAction.getFieldName(), app);
                                            actionsValue.addAction(conditionalAction);
                                            actions.add(conditionalAction);
                                        }
                                    }
                                } catch (JSONException ex) {
                                    BsmLogger.log(ex);
                                } catch (Exception ex ) {
                                    StringBuilder logInfo = new StringBuilder();
                                    logInfo.append("json list view creation: ");
                                    if (view != null) logInfo.append("view: ").append(view.getRef()).append(" > ");
                                    logInfo.append("field: ").append(field);
                                    BsmLogger.getLogger().debug(logInfo.toString(), ex);

                                    // Skip the bad row.
                                }
                            }
                        }
                    }

                    if (extendedListJson != null) {
                        // Take over the grid rows with their meta data
                        result.value = extendedListJson;
                    }
                }

                // Secret fields never send their real value. The value is always replaced by the
                // placeholder, and the caption only when it was not empty.
                if (com.cyteto.v20.document.Value.toBoolean(secret)) {
                    String placeholder = SecretPassword.PASSWORD_PLACEHOLDER;
                    result.value = placeholder;
                    if (J.notEmpty(result.caption)) {
                        result.caption = placeholder;
                    }
                }
            }

            if (fieldValueType == 8) {
                DocumentLink link = fieldValue.documentLinkValue();
                if (link != null) {
                    try {
                        Document linkedDoc = app.getDocument(link);
                        // Link access is the user's access to the linked document, not to the
                        // field, so it overwrites the access set above.
                        byte linkedAccess = app.getAccessManager().getAccess(linkedDoc);
                        result.access = linkedAccess;

                        // If auto-complete list, set caption with linked display value
                        //
                        if (J.isEmpty(result.caption) && displayValue != null) {
                            result.caption = displayValue.toString(app);
                        }

                        // Still empty? Then use the linked document's caption.
                        //
                        if (J.isEmpty(result.caption)) {
                            result.caption = linkedDoc.getCaption(false);
                        }

                        // Keep the caption on one line:
                        result.caption = J.replace(result.caption, "\n", " ");

                        if (view != null) {
                          com.cyteto.v20.document.Value initialTab = view.getFieldProperty(field, "InitialTab");
                          if (com.cyteto.v20.document.Value.notNull(initialTab)) {
                              result.initialTab = initialTab.stringValue();
                          }
                        }

                    } catch (AccessException ex) {
                        // A linked document that cannot be read gets access 0 and the access text
                        // as caption. One that no longer exists is flagged as a broken link and
                        // keeps its current caption.
                        result.access = (byte) 0;
                        result.caption = Loc.access("Access denied").toString(app);
                    } catch (DataNotFoundException ex) {
                        result.brokenLink = true;
                    }
                } else {
                    // Link null value
                    result.caption = "";
                }
            } else if (fieldValueType == 7) {
                if (displayValue != null) {
                    result.caption = displayValue.toString(app);
                }
            } else {
                // Options without a value and caption get an empty caption.
                //
                if (JSONObject.NULL.equals(result.value) && (result.hasOptions != null) && result.caption == null) {
                    // Only non-link, non-collection fields with options reach this point, and only
                    // when their value is JSON null and no caption was set yet.
                    result.caption = "";
                }
            }

            updateJsonColors(result, style);
        }
        return result;
    }

    /**
     * Registers an edit row view for a new unsaved linked document, once per row ref, and only
     * when the link still holds its document and a parent view exists.
     */
    private static void updateCommitBuffer(Gui5EnabledView parent, DocumentLink link, Gui5Ref rowRef, Gui5Application app) {

        if (link instanceof NewDocumentLink) {
            NewDocumentLink newDocumentLink = (NewDocumentLink) link;
            CommitBuffer commitBuffer = app.getCommitBuffer();
            Document newDocument = newDocumentLink.checkDocument();

            if (commitBuffer.get(rowRef) == null && newDocument != null && parent != null) {
                Gui5EnabledView newDocView = parent.createEditRowView(newDocumentLink, false);
                commitBuffer.put(newDocView);
            }
        }
    }

    /**
     * Builds simple grid rows keyed "_Value", "_Caption" and "_Group" from a value list. The
     * caption comes from the options when given, otherwise from the linked document, otherwise
     * from the CaptionsCategory property, which defaults to "Value.<field>".
     */
    private static BulkLoadRows bulkLoad(Gui5EnabledView view, String field,
                                         ValueList collection, String groupSeparator,
                                         DropDownOptions options) {

        BulkLoadRows bulkLoadRows = new BulkLoadRows();
        Application app = view.getApplication();
        com.cyteto.v20.document.Value captionsCategoryValue = view.getFieldProperty(field, "CaptionsCategory");
        String captionsCategory = captionsCategoryValue != null
                ? captionsCategoryValue.stringValue() : "Value." + field;

        final String[] casicCols = {"_Value", "_Caption", "_Group"};
        for (com.cyteto.v20.document.Value v: collection) {
            Gui5JSONObject row = new Gui5JSONObject();
            DocumentLink link = v.documentLinkValue();
            String value = v.stringValue();
            String caption = options != null
                    ? options.getCaption(v)
                    : (link != null
                       ? app.getCaption(link)
                       : app.getCaption(captionsCategory, value));
            try {
                row.put(casicCols[0], value);
                // With a group separator the caption is split once into group and caption. For
                // example "Fruit - Apple" with separator " - " gives _Group "Fruit" and _Caption
                // "Apple". split takes a regular expression, so special characters in the
                // separator act as a pattern. A caption without the separator is sent whole with
                // no group.
                if (groupSeparator != null && groupSeparator.length() >=1) {
                    String[] split = caption.split(groupSeparator, 2);
                    if (split.length > 1) {
                        row.put(casicCols[1], split[1]);
                        row.put(casicCols[2], split[0]);
                    } else {
                        row.put(casicCols[1], caption);
                    }
                } else{
                    row.put(casicCols[1], caption);
                }
            } catch (JSONException ex) {
                BsmLogger.log(ex);
            }

            bulkLoadRows.add(row);
        }
        return bulkLoadRows;
    }

    /**
     * Builds full grid rows from GridData. Each row gets its link ref and colour meta when it is a
     * link, each requested column's value with per-cell meta under "@<column>", and an "_actions"
     * entry that is always present, even when empty.
     */
    private static BulkLoadRows bulkLoad(Application app, Gui5EnabledView view, ValueList collection,
                                         List<String> gridColumns, ColumnConfig columnConfig, DropDownOptions options,
                                         ConditionalRowActions conditionalRowActions, Gui5Ref actionTarget,
                                         String field, Reply result, GridData gridData) {

        Set<DocumentTemplate> possibleTemplates = new HashSet<DocumentTemplate>();
        String bgCol = null;
        Document containerDoc = view.getDocument();
        // When the field has a value, the target templates of its links are collected so each
        // column's common type can be found across all of them. The row colour source also comes
        // from the field's type.
        if (containerDoc != null && containerDoc.hasValue(field)) {
            DocumentField columnType = containerDoc.getField(field);
            possibleTemplates = DocumentUtils.findTargetTemplates(app, columnType, containerDoc.getDatastoreName());
            bgCol = getGridRowColorSource(columnType);
        }

        BulkLoadRows list = new BulkLoadRows();
        for (RowData row: gridData) {
            com.cyteto.v20.document.Value value = row.getRowValue();
            Gui5JSONObject rowJson = new Gui5JSONObject();
            if (value.getType() == 8) {
                try {
                    rowJson.put("ref", value.toString());
                    String bgColor = null;
                    if (bgCol != null) {
                        bgColor = row.getBackgroundColor(bgCol, app, null);
                        String meta = createMeta(bgColor, null, null);
                        if (meta != null) {
                            rowJson.put("meta", meta);
                        }
                    }
                } catch (JSONException ex) {
                    BsmLogger.log(ex);
                }
            }
            for (String col : gridColumns) {

                Byte columnType = DocumentUtils.getCommonColumnType(possibleTemplates, col);
                com.cyteto.v20.document.Value rowFieldValue = row.getValue(col, columnType);
                if (rowFieldValue != null) {
                    try {
                        // Value2json is used directly unless options are present and the cell is a
                        // non-null type 0 string. A null row value means the column does not exist
                        // for that row, so the key is left out.
                        if (options == null || rowFieldValue.isNull() || rowFieldValue.getType() != 0) {
                            rowJson.put(col, value2json(rowFieldValue));
                        } else {

                            // Escape HTML in option based string values.
                            //
                            Object json = value2json(rowFieldValue);
                            String jsonStr = json != null ? json.toString(): null;
                            rowJson.put(col, HtmlUtils.escapeXss(jsonStr));
                        }
                        Style style = row.getStyle(col, app, columnConfig);
                        // Meta is built from the cell style and row caption; null means nothing to
                        // send, so no "@" key is written.
                        String meta = createMeta(Style.bgColor(style), Style.fgColor(style), row.getCaption(col));
                        if (meta != null) {
                            rowJson.put('@'+col, meta);
                        }
                    } catch (JSONException ex) {
                        BsmLogger.log(ex);
                    }
                }
            }
            ActionsValue actionsValue = new ActionsValue();
            // Conditional actions are only generated when there is a reply to register them in.
            if (result != null) {
                if (conditionalRowActions != null) {
                    for (RowAction rowAction : conditionalRowActions.getConditionalRowActions((View) view, value)) {
                        Action conditionalAction = createActionFromRowAction(rowAction, actionTarget, field, app);
                        actionsValue.addAction(conditionalAction);
                        result.getActions().add(conditionalAction);
                    }
                }
            }
            try {
                rowJson.put("_actions", actionsValue.getValue());
            } catch (JSONException ex) {
                BsmLogger.log(ex);
            }
            list.add(rowJson);
        }
        return list;
    }

    /**
     * Builds a small single-quoted object literal, not strict JSON, from the non-null parts. For
     * example bg "#FF0000" and caption "it's" give {bColor:'#FF0000',caption:'it\'s'}. With all
     * three null the builder holds only "{" and null is returned.
     */
    private static String createMeta(String bgColor, String fgColor, String valueBasedCaption) {

        String delim = "";
        StringBuilder meta = new StringBuilder("{");
        if (bgColor != null) {
            meta.append("bColor:").append("'").append(bgColor).append("'");
            delim = ",";
        }
        if (fgColor != null) {
            meta.append(delim).append("fColor:").append("'").append(fgColor).append("'");
            delim = ",";
        }
        if (valueBasedCaption != null) {
            // Escape single quotation marks
            String escaped = valueBasedCaption.replaceAll("'", "\\\\'");
            meta.append(delim).append("caption:").append("'").append(escaped).append("'");
        }
        if (meta.length() > 1) {
            meta.append("}");
            return meta.toString();
        } else {
            return null;
        }
    }

    /**
     * Only collection fields can name a row colour source, through ValueBasedFormatSourceField;
     * every other type gives null and no row meta.
     */
    private static String getGridRowColorSource(DocumentField columnType) {

        if (columnType.getType() == 7) {
            com.cyteto.v20.document.Value bgColorSrcValue = columnType.getProperty(FieldProperty.ValueBasedFormatSourceField);
            if (bgColorSrcValue != null) {
                return bgColorSrcValue.stringValue();
            }
        }
        return null;
    }

    /**
     * Convenience wrapper that keeps only the background of getStyle's result.
     */
    public static String getBackgroundColor(Document doc, String field, Application app, ColumnConfig columnConfig) {

        Style style = getStyle(doc, field, app, columnConfig);
        return Style.bgColor(style);
    }

    /**
     * Resolves the cell style in layers. Value-based formats (from the template, or from the
     * column config when given) are applied first, then the template colour for _type, then the
     * field's own BackgroundColor/ForegroundColor and their *Source properties. A later layer only
     * fills a colour that is still null, so "" set by the formats blocks later layers. Null is
     * returned when no layer applies.
     */
    public static Style getStyle(Document doc, String field, Application app, ColumnConfig columnConfig) {

        Style style = null;
        ValueBasedFormats valueBasedFormats = null;
        boolean conditionOk = true;

        // Grid columns named "column_..." are resolved to their common field name.
        //
        if (field.toLowerCase().startsWith("column_")) {

            // The "column_" test ignores case; the name is replaced only when a common name is
            // found.
            String commonName = DocumentUtils.getCommonColumnName(doc, field);
            if (commonName != null) {
                field = commonName;
            }
        }

        // Source field for value based format resolution.
        //
        DocumentTemplate template = doc == null ? null : doc.getTemplate();
        // The field can redirect to another field of the template whose formats and colour
        // properties are used instead; the redirect is followed only when the target exists.
        if (template != null && template.hasValue(field)) {
            com.cyteto.v20.document.Value valueBasedFormatSourceField = template.getField(field).getProperty("ValueBasedFormatSourceField");
            if (J.notNull(valueBasedFormatSourceField) && template.hasValue(valueBasedFormatSourceField.stringValue())) {
                field = valueBasedFormatSourceField.stringValue();
            }
        }


        if (template != null && template.hasValue(field)) {
            ValueFormatContainer valueFormatRoot = ValueFormatContainer.getInstance();
            valueBasedFormats = valueFormatRoot.getVisualFormat(app, template, field);

        	// A ValueBasedFormatCondition that evaluates false on this document suppresses the
        	// formats below, which clear both colours instead.
        	com.cyteto.v20.document.Value condition = template.getField(field).getProperty("ValueBasedFormatCondition");
            if (J.notNull(condition)) {
            	ConditionManager conditionManager = ConditionManager.getInstance();
            	if (conditionManager != null) {
            		conditionOk = conditionManager.isTrue(condition.stringValue(), doc);
            	}
            }
        }

        if (columnConfig != null) {
            // A matching grid column's formats replace the template's formats, but the template
            // condition still applies.
            ListColumn column = columnConfig.getColumn(field);
            if (column != null) {
                valueBasedFormats = column.getValueBasedFormats(null, field);
            }
        }

        if (valueBasedFormats != null && template != null) {

            style = style != null ? style : new Style();

            if (conditionOk) {

                String valueBasedFormatName = field;
                // The value tested against the formats can come from another field named by
                // ValueBasedFormatSourceValue, for example a status field that colours a caption.
                com.cyteto.v20.document.Value valueBasedFormatSourceValue = template.getField(field).getProperty("ValueBasedFormatSourceValue");
                if (J.notNull(valueBasedFormatSourceValue) && template.has(valueBasedFormatSourceValue.stringValue())) {
                    valueBasedFormatName = valueBasedFormatSourceValue.stringValue();
                }

                ValueBasedFormat format = valueBasedFormats.evaluate(doc.getValueForView(doc.getIndex(valueBasedFormatName)),
                        app.getApplicationValues(), doc);

                if (format != null) {
                    Color background = format.getBackgroundColor();
                    if (background != null) {
                        style.bgColor = HtmlUtils.format(background);
                    }
                    Color foreground = format.getForegroundColor();
                    if (foreground != null) {
                        style.fgColor = HtmlUtils.format(foreground);
                    }
                } else {
                	// Set "" for clearing the colors
                    style.bgColor = "";
                    // Empty strings block the later colour layers, because those only fill colours
                    // that are still null.
                    style.fgColor = "";
                }
            } else {
              // Condition not fulfilled
              style.bgColor = "";
              style.fgColor = "";
            }
        }

        // Assign datastore type color for the _type column
        if ((style == null || style.bgColor == null)
                && field.equals("_type") && template != null) {
            // Rows in the _type column take the template's Color as their background when nothing
            // above set one.
            com.cyteto.v20.document.Value typeColor = template.getProperty("Color");
            if (typeColor != null) {
                style = style != null ? style : new Style();
                Color color = typeColor.colorValue();
                style.bgColor = HtmlUtils.format(color);
            }
        }


        if (doc != null && doc.hasValue(field)) {
            // noBg is computed once. When both BackgroundColor and BackgroundColorSource are set,
            // both branches run, so a non-null linked source colour replaces the direct property.
            boolean noBg = style == null || style.bgColor == null;
            if (noBg) {
                com.cyteto.v20.document.Value backgroundColor = doc.getProperty(field, "BackgroundColor");
                if (backgroundColor != null) {
                    String bgColor = backgroundColor.stringValue();

                    if (bgColor != null) {
                        style = style != null ? style : new Style();
                        style.bgColor = bgColor;
                    }
                }
            }

            if (noBg) {
                com.cyteto.v20.document.Value backgroundColorSourceField = doc.getProperty(field, "BackgroundColorSource");
                if (backgroundColorSourceField != null) {
                    String bgCol = backgroundColorSourceField.stringValue();
                    // The source property names a field whose linked value is read as a colour and
                    // formatted as an HTML colour string.
                    com.cyteto.v20.document.Value sourceValue = doc.getLinked(bgCol);
                    if (sourceValue != null) {
                        bgCol = HtmlUtils.format(sourceValue.colorValue());
                        style = style != null ? style : new Style();
                        style.bgColor = bgCol;
                    }
                }
            }

            // The foreground follows the same rules as the background, with noFg computed once, so
            // a linked ForegroundColorSource wins over ForegroundColor.
            boolean noFg = style == null || style.fgColor == null;
            if (noFg) {
                com.cyteto.v20.document.Value foregroundColor = doc.getProperty(field, "ForegroundColor");
                if (foregroundColor != null) {
                    String fgColor = foregroundColor.stringValue();

                    if (fgColor != null) {
                        style = style != null ? style : new Style();
                        style.fgColor = fgColor;
                    }
                }
            }

            if (noFg) {
                com.cyteto.v20.document.Value foregroundColorSourceField = doc.getProperty(field, "ForegroundColorSource");
                if (foregroundColorSourceField != null) {
                    String fgCol = foregroundColorSourceField.stringValue();
                    com.cyteto.v20.document.Value sourceValue = doc.getLinked(fgCol);
                    if (sourceValue != null) {
                        fgCol = HtmlUtils.format(sourceValue.colorValue());
                        style = style != null ? style : new Style();
                        style.fgColor = fgCol;
                    }
                }
            }
        }
        return style;
    }
}
