// Stand-in for LitePal's LitePalSupport (ORM library, served by no registry here): save() inserts
// the model's fields as a row of its table (see org.litepal.LitePal).
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.LitePal;

import java.lang.reflect.Field;

public class LitePalSupport {

    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePal.fields(getClass())) {
                Object value = field.get(this);
                values.put(field.getName().toLowerCase(), value == null ? null : String.valueOf(value));
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        return LitePal.table(getClass()).insert(getClass().getSimpleName().toLowerCase(), null, values) != -1;
    }
}
