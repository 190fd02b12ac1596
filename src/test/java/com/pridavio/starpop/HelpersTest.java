/*
 * Tests app helpers against Robolectric services. It covers the address book lookup and list built
 * from the Contacts provider, and the package and share-target lookups against the shadow package
 * manager. It also covers the file copies into the cache and external cache directories, including
 * that a name stepping out of its folder is refused with an IOException.
 */
package com.pridavio.starpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addressBookFindsNamesByNumberAndListsEachContactOnce() throws Exception {
        Contacts.install();
        // The number is given without dashes and still matches Bob's dashed number; an unknown
        // number yields null.
        assertEquals("Bob", PhoneAddressBook.GetName(app, "01033334444"));
        assertNull(PhoneAddressBook.GetName(app, "01099999999"));

        BuddyPopMainActivity activity = Robolectric.buildActivity(BuddyPopMainActivity.class).setup().get();
        JSONArray book = new PhoneAddressBook().GetAddressBook(activity);
        // Three provider rows become two entries because the duplicate Ann row is dropped, and the
        // order follows the provider's.
        assertEquals(2, book.length());
        assertEquals("Ann", book.getJSONObject(0).getString("name"));
        assertEquals("010-3333-4444", book.getJSONObject(1).getString("phoneNumber"));
    }

    @Test
    public void packagesAndShareTargetsAreFoundByName() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.kakao.talk";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Only the exact installed package name is reported; a similar name is not.
        assertTrue(SendKakaoLink.isPackageInstalled("com.kakao.talk", app));
        assertFalse(SendKakaoLink.isPackageInstalled("com.kakao.story", app));

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/*");
        for (String name : new String[] {"com.kakao.talk", "com.mail.app"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            info.activityInfo.name = name + ".Send";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(share, info);
        }
        BuddyPopMainActivity activity = Robolectric.buildActivity(BuddyPopMainActivity.class).get();
        // Of the two activities that handle the share intent, only the one whose package matches
        // the filter text is kept. Its intent keeps the image type and names that package.
        List<Intent> targets = SendKakaoLink.getTargetIntents(share, "kakao", activity);
        assertEquals(1, targets.size());
        assertEquals("com.kakao.talk", targets.get(0).getPackage());
        assertEquals("image/*", targets.get(0).getType());
    }

    @Test
    public void copiesStayInsideTheirFolder() throws Exception {
        File source = new File(app.getFilesDir(), "src.bin");
        Files.write(source.toPath(), new byte[] {4, 5, 6});

        // createCachedFile copies the bytes into the cache dir; createExternalFile returns the
        // absolute path of its copy, or null when the source is missing.
        SendKakaoLink.createCachedFile(app, "copy.bin", source.getPath());
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(new File(app.getCacheDir(), "copy.bin").toPath()));
        String external = SendKakaoLink.createExternalFile(app, "copy.bin", source.getPath());
        assertEquals(new File(app.getExternalCacheDir(), "copy.bin").getAbsolutePath(), external);
        assertNull(SendKakaoLink.createExternalFile(app, "copy.bin", source.getPath() + ".missing"));

        // Tries both copy methods with a name containing ../. Each must throw IOException, and no
        // file x may appear beside the cache dir.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    SendKakaoLink.createCachedFile(app, "../x", source.getPath());
                } else {
                    SendKakaoLink.createExternalFile(app, "../x", source.getPath());
                }
                fail("a name leaving the folder was accepted");
            } catch (IOException expected) {
                assertFalse(new File(app.getCacheDir().getParentFile(), "x").exists());
            }
        }
    }
}
