/*
 * Serves release repositories from any URL the JDK can open, unzipping each element's archive into
 * the requested directory; working copies are not offered. Each repository is an anonymous class
 * holding only the base URL string.
 */
package dorriria.repo.http;

import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Released elements as zips at URL + ORG/NAME/VERSION.zip; file: URLs work the same.
 */
public class HttpRepositoryProvider extends AbstractRepositoryProvider {

    public IRepository getRepository(final String url) {
        return new AbstractReleaseRepository() {
            public void fetch(IElementKey key, File dir) throws RepositoryPluginException {
                // The base is joined without a separator, so it must end in '/': a base ending
                // ".../rel/" with org1, lib and 1.0 yields ".../rel/org1/lib/1.0.zip".
                String location = url + key.getOrg() + "/" + key.getName() + "/" + key.getVersion() + ".zip";
                try {
                    unzip(new URL(location).openStream(), dir);
                } catch (IOException e) {
                    // Any I/O failure, from opening the stream to writing a file, is reported with
                    // the full location.
                    throw new RepositoryPluginException("Could not fetch " + location, e);
                }
            }

            @Override
            public String toString() {
                return url;
            }
        };
    }

    public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException {
        throw new RepositoryPluginException("An http repository has no working copies");
    }

    private static void unzip(InputStream in, File dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            // Made before any entry is read, so the target exists even when the archive is empty.
            dir.mkdirs();
            byte[] buf = new byte[8192];
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                File f = new File(dir, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Archives may list files without their directory entries, so parents are made per
                // file.
                f.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(f);
                try {
                    for (int n; (n = zip.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            // Closing the zip stream also closes the URL stream it wraps.
            zip.close();
        }
    }
}
