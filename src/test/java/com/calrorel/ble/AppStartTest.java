/*
 * Checks that the Application Robolectric builds from the manifest is MyApplication, that its
 * xUtils config names data.db at version 2, and that the database opened through x.getDb uses
 * write-ahead logging.
 */
package com.calrorel.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.xutils.DbManager;
import org.xutils.x;

public class AppStartTest extends AppTestBase {

    @Test
    public void applicationFromTheManifestSetsUpTheDatabase() throws Exception {
        assertTrue(app instanceof MyApplication);
        DbManager.DaoConfig config = ((MyApplication) app).getDaoConfig();
        assertEquals("data.db", config.getDbName());
        assertEquals(2, config.getDbVersion());
        assertTrue(x.getDb(config).getDatabase().isWriteAheadLoggingEnabled());
    }
}
