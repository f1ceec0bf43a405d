/*
 * In-memory cursor whose rows are added as object arrays through addRow and read with the
 * positioning inherited from AbstractCursor. Each typed getter casts the cell at the current
 * position and column to the getter's type, with no conversion. A cell must therefore already hold
 * the matching boxed type. Getters that return primitives also need a non-null cell, because
 * unboxing null throws.
 */
package ru.pelraro.my.photosafe;

import android.database.AbstractCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * AbstractCursor based cursor with several basic types support
 */
class DummyCursor extends AbstractCursor {
    private final String[] columnNames;
    private final List<Object[]> rows;

    public DummyCursor(String... columnNames) {
        this.columnNames = columnNames;
        rows = new ArrayList<Object[]>();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getString(int i) {
        return this.<String>getValue(i);
    }

    @Override
    public short getShort(int i) {
        return this.<Short>getValue(i);
    }

    @Override
    public int getInt(int i) {
        return this.<Integer>getValue(i);
    }

    @Override
    public long getLong(int i) {
        return this.<Long>getValue(i);
    }

    @Override
    public float getFloat(int i) {
        return this.<Float>getValue(i);
    }

    @Override
    public double getDouble(int i) {
        return this.<Double>getValue(i);
    }

    @Override
    public boolean isNull(int i) {
        return this.<Object>getValue(i) == null;
    }

    /**
     * Each call adds one row and stores the varargs array as given. Its length is not checked
     * against columnNames.
     */
    protected void addRow(Object... objects) {
        rows.add(objects);
    }

    /**
     * The unchecked cast only takes effect at the caller. For example, getInt on a cell holding a
     * Long fails with ClassCastException inside getInt.
     */
    @SuppressWarnings("unchecked")
    private <T> T getValue(int column) {
        return (T) rows.get(getPosition())[column];
    }
}
