/*
 * Round-trips favourites through the app's two database helpers. A picture path is stored, found
 * and deleted through DBHelper, and a small byte array is stored and read back through
 * DatabaseHandler.
 */
package com.ralreria.colourvue.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void storesFindsAndDeletesAFavouritePath() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        String path = "/sdcard/Pictures/fav_1.jpg";

        db.insertIntoFavoriteImgPath(path);

        // Expecting exactly one row relies on each Robolectric test starting from an empty
        // database.
        assertEquals(1, db.getAllFavoriteImagePath().size());
        assertEquals(path, db.getAllFavoriteImagePath().get(0).getImagePath());
        assertTrue(db.isAlreadyExistsPath(path));

        // delete reports true when it removed the path, after which lookups no longer find it.
        assertTrue(db.deleteFavImagePath(path));
        assertFalse(db.isAlreadyExistsPath(path));
        assertTrue(db.getAllFavoriteImagePath().isEmpty());
    }

    @Test
    public void favouriteImageBytesComeBack() {
        com.ralreria.colourvue.dbhelper.DatabaseHandler db =
                new com.ralreria.colourvue.dbhelper.DatabaseHandler(RuntimeEnvironment.getApplication());
        db.insertFavImage(new byte[] {1, 2, 3});

        assertArrayEquals(new byte[] {1, 2, 3}, db.getAllFavImg().get(0).getFav_img());
    }
}
