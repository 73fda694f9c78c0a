// Stand-in for the phone's libcore rename: Robolectric leaves libcore.io.Linux.rename a no-op, so
// this shadow moves the file on the host's file system, as the phone's atomic rename would.
package com.sylenor.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxRename extends ShadowLinux {
    @Implementation
    public void rename(String from, String to) throws ErrnoException {
        try {
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception error) {
            // Every failure becomes ENOENT in this stub, unlike rename(2), whose errno names the
            // actual cause.
            throw new ErrnoException("rename", OsConstants.ENOENT);
        }
    }
}
