/*
 * Implements WorkTagDao on Room by hand: one insertion adapter writes tag and work-spec-id pairs,
 * and a query returns the distinct tags for one work spec id. Both paths assert they are not
 * inside a suspending transaction before touching the database.
 */
package app.worktag;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class WorkTagDaoImpl implements WorkTagDao {
    private final androidx.room.RoomDatabase __db;
    private final androidx.room.EntityInsertionAdapter<app.worktag.WorkTag> __insertionAdapterOfWorkTag;

    public WorkTagDaoImpl(androidx.room.RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWorkTag = new androidx.room.EntityInsertionAdapter<app.worktag.WorkTag>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE turns an insert that violates a table constraint, such as a duplicate
                // key, into a silent no-op instead of an error.
                return "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, app.worktag.WorkTag value) {
                // Null fields bind as SQL NULL rather than throwing.
                if (value.tag == null) statement.bindNull(1); else statement.bindString(1, value.tag);
                if (value.workSpecId == null) statement.bindNull(2); else statement.bindString(2, value.workSpecId);
            }
        };
    }

    @Override
    public void insert(final app.worktag.WorkTag workTag) {
        this.__db.assertNotSuspendingTransaction();
        // The single insert runs in its own transaction; endTransaction in finally commits only if
        // setTransactionSuccessful was reached, and otherwise rolls back.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfWorkTag.insert(workTag);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<String> getTagsByWorkSpecId(final String _couponingVar__workSpecId) {
        final androidx.room.RoomSQLiteQuery _couponingVar__statement = androidx.room.RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1);
        // A null id binds NULL, and work_spec_id=NULL is never true in SQL, so that call returns
        // an empty list.
        if (_couponingVar__workSpecId == null) _couponingVar__statement.bindNull(1); else _couponingVar__statement.bindString(1, _couponingVar__workSpecId);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _couponingVar__cursor = androidx.room.util.DBUtil.query(this.__db, _couponingVar__statement, false, null);
        try {
            final List<String> _couponingVar__result = new ArrayList<String>(_couponingVar__cursor.getCount());
            while (_couponingVar__cursor.moveToNext()) {
                _couponingVar__result.add(_couponingVar__cursor.getString(0));
            }
            return _couponingVar__result;
        } finally {
            // The pooled query object is released after the cursor is closed, on success and
            // failure alike.
            _couponingVar__cursor.close();
            _couponingVar__statement.release();
        }
    }
}
