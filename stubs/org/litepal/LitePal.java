// Stand-in for LitePal's LitePal (ORM library, served by no registry here): a small working ORM on
// android.database.sqlite. Each model class has a table named after it, with a TEXT column per
// field, made on first use in the database "litepal.db".
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {
    private static SQLiteDatabase db;
    private static final Set<Class<?>> created = new HashSet<Class<?>>();

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return table(modelClass).delete(modelClass.getSimpleName().toLowerCase(), where, args);
    }

    public static synchronized SQLiteDatabase table(Class<?> modelClass) {
        if (db == null) {
            db = LitePalApplication.context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        if (!created.add(modelClass)) {
            return db;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(modelClass.getSimpleName().toLowerCase())
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields(modelClass)) {
            sql.append(", ").append(field.getName().toLowerCase()).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }

    public static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
