/*
 * Tests that a sprite animation packed as a zip is loaded into atlases, frames and decoded
 * bitmaps. The test builds the zip in memory with a property list entry followed by a PNG entry.
 * It hands the zip stream straight to the task's loader and then reads the task's sprite and
 * bitmap map. Native graphics mode lets the PNG decode to a bitmap with its real width.
 */
package ru.lordanix.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AbsLoadSpriteTaskTest {
    /**
     * One 8×4 atlas image with two subimages, listed with frame 2 before frame 1; the test expects
     * them back in frame order.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\"><dict><key>format</key><string>APPL</string><key>images</key><array><dict>"
            + "<key>path</key><string>Hi.1.png</string><key>size</key><string>{8,4}</string><key>subimages</key><array>"
            + frame("Hi_00002@2x.png", "{1,-1}", "{{4,0},{4,4}}", "true")
            + frame("Hi_00001@2x.png", "{0,0}", "{{0,0},{4,4}}", "false")
            + "</array></dict></array><key>version</key><integer>1</integer></dict></plist>";

    /**
     * Builds one subimage dict; rotated is used as an element name, so "true" or "false" becomes
     * an empty boolean element.
     */
    private static String frame(String name, String offset, String rect, String rotated) {
        return "<dict><key>name</key><string>" + name + "</string><key>spriteOffset</key><string>" + offset
                + "</string><key>textureRect</key><string>" + rect + "</string><key>textureRotated</key><" + rotated + "/></dict>";
    }

    @Test
    public void zipGivesSpriteWithFrames() throws Exception {
        // The zip is built in memory with the plist entry first and the image second, both inside
        // the ".atlasc" folder.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("Hi.atlasc/Hi.plist"));
            out.write(PLIST.getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("Hi.atlasc/Hi.1.png"));
            // A blank ARGB image whose size matches the plist's "{8,4}".
            ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB), "png", out);
        }

        // An anonymous subclass is enough here, since the test calls the loader directly on its
        // own thread and never runs the task.
        AbsLoadSpriteTask task = new AbsLoadSpriteTask() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        };
        assertTrue(task.loadAnimationFromZip(new ZipInputStream(new ByteArrayInputStream(zip.toByteArray())), "Hi"));

        AnimationSprite sprite = task.sprite;
        assertEquals(1, sprite.atlases.size());
        assertEquals("Hi.1.png", sprite.atlases.get(0).fileName);
        assertEquals(8, sprite.atlases.get(0).width);
        assertEquals(2, sprite.frames.size());
        // Frame 1 comes first even though the plist lists it second.
        AnimationFrame first = sprite.frames.get(0), second = sprite.frames.get(1);
        assertEquals(1, first.frame);
        assertEquals(new Rect(0, 0, 4, 4), first.textureRect);
        assertEquals(2, second.frame);
        // The rect "{{4,0},{4,4}}" is read as x, y, width and height, so right = 4 + 4 = 8 and
        // bottom = 0 + 4 = 4.
        assertEquals(new Rect(4, 0, 8, 4), second.textureRect);
        // The offset "{1,-1}" keeps its negative y.
        assertEquals(-1, second.spriteOffset.y);
        assertTrue(second.isRotated);
        // the png after the plist was still readable
        assertNotNull(task.bitmapMap.get("Hi.1.png"));
        assertEquals(8, task.bitmapMap.get("Hi.1.png").getWidth());
    }
}
