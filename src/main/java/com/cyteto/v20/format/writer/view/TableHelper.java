package com.cyteto.v20.format.writer.view;

import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Table;

/**
 * Keeps track of the row layout of one open table, so that writers know where a row starts and
 * ends. A column span fills several columns; a row span keeps its columns filled in the
 * following rows.
 */
public class TableHelper {

   private int columns;

   /**
    * Per column, how many rows from the current one on are still filled by a cell of an earlier
    * row.
    */
   private int[] covered;

   /**
    * Per column, the rows below the current one that a cell of the current row fills.
    */
   private int[] spanning;

   /**
    * Columns filled in the current row.
    */
   private boolean[] used;

   private int cellsInRow;


   public TableHelper(Table table) {
      columns = Math.max(1, table.getColumns());
      covered = new int[columns];
      spanning = new int[columns];
      used = new boolean[columns];
   }


   /**
    * True when no cell was added to the current row yet, or when the row has no free column left.
    */
   public boolean newRow() {
      return cellsInRow == 0 || nextFreeColumn() >= columns;
   }


   /**
    * Places the cell at the next free column of the current row.
    */
   public void addCell(Cell cell) {
      int start = nextFreeColumn();
      for (int i = start; i < start + cell.getColSpan() && i < columns; i++) {
         used[i] = true;
         spanning[i] = cell.getRowSpan() - 1;
      }
      cellsInRow++;
   }


   /**
    * Starts the next row.
    */
   public void forgetRow() {
      for (int i = 0; i < columns; i++) {
         covered[i] = Math.max(covered[i] - 1, spanning[i]);
         spanning[i] = 0;
         used[i] = false;
      }
      cellsInRow = 0;
   }


   private int nextFreeColumn() {
      int i = 0;
      while (i < columns && (used[i] || covered[i] > 0)) {
         i++;
      }
      return i;
   }

}
