package com.belrovan.cube.util;

/**
 * Builds CSV text by RFC 4180: rows end with CRLF, and a field holding a comma, a double quote or a
 * line break is put in double quotes with its quotes doubled. A null field is written empty.
 */
public final class CSVMaker {

    private final StringBuilder _csv = new StringBuilder();

    public final void addRow(String[] fields) {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0)
                _csv.append(',');
            _csv.append(escape(fields[i]));
        }
        _csv.append("\r\n");
    }

    public final String csv() {
        return _csv.toString();
    }

    private static String escape(String field) {
        if (field == null)
            return "";
        if (field.contains(",") || field.contains("\"") || field.contains("\r") || field.contains("\n"))
            return "\"" + field.replace("\"", "\"\"") + "\"";
        return field;
    }
}
