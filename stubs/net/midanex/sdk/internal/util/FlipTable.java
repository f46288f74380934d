// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.internal.util;

/**
 * Plain text tables for the log.
 */
public final class FlipTable {

    private FlipTable() {
    }

    /**
     * A header row, a dashed separator, then one line per row; columns are padded to their
     * widest cell and separated by " | ". The headers set the column count: missing or null
     * cells print empty, extra cells are dropped. Lines are joined by '\n', with none at the end.
     * <pre>
     * a   | b
     * ----+--
     * xyz | 1
     * </pre>
     */
    public static String of(final String[] headers, final String[][] rows) {
        final int columns = headers.length;
        final int[] widths = new int[columns];
        for (int column = 0; column < columns; column++) {
            widths[column] = cell(headers, column).length();
            for (final String[] row : rows) {
                widths[column] = Math.max(widths[column], cell(row, column).length());
            }
        }

        final StringBuilder builder = new StringBuilder();
        appendRow(builder, headers, widths);
        builder.append('\n');
        for (int column = 0; column < columns; column++) {
            if (column > 0) {
                builder.append("-+-");
            }
            for (int i = 0; i < widths[column]; i++) {
                builder.append('-');
            }
        }
        for (final String[] row : rows) {
            builder.append('\n');
            appendRow(builder, row, widths);
        }
        return builder.toString();
    }

    private static void appendRow(final StringBuilder builder, final String[] row,
                                  final int[] widths) {
        for (int column = 0; column < widths.length; column++) {
            if (column > 0) {
                builder.append(" | ");
            }
            final String text = cell(row, column);
            builder.append(text);
            // The last column is not padded, so lines carry no trailing spaces.
            if (column < widths.length - 1) {
                for (int i = text.length(); i < widths[column]; i++) {
                    builder.append(' ');
                }
            }
        }
    }

    private static String cell(final String[] row, final int column) {
        return row != null && column < row.length && row[column] != null ? row[column] : "";
    }
}
