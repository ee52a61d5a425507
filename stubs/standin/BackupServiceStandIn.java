/*
 * Stand-in for the system's full backup and restore service ("backup", IBackupManager), a host
 * that is not rebuilt. install(package, folder) registers it for a test; the folder stands for
 * that app's data. adbBackup writes the folder as an Android backup archive: the header of an
 * unencrypted, compressed version-5 backup, then a deflated tar of the files under
 * apps/<package>/. adbRestore replaces the folder's contents with the files an archive holds
 * under apps/<package>/, as a full restore replaces an app's data. Other calls do nothing.
 */
package standin;

import android.app.backup.IBackupManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.robolectric.shadows.ShadowServiceManager;

public final class BackupServiceStandIn implements InvocationHandler {
    private static final byte[] HEADER = "ANDROID BACKUP\n5\n1\nnone\n".getBytes(StandardCharsets.US_ASCII);
    private final String pkg;
    private final Path data;

    private BackupServiceStandIn(String pkg, Path data) {
        this.pkg = pkg;
        this.data = data;
    }

    public static void install(String pkg, File data) {
        Object service = Proxy.newProxyInstance(IBackupManager.class.getClassLoader(),
                new Class<?>[] {IBackupManager.class}, new BackupServiceStandIn(pkg, data.toPath()));
        ShadowServiceManager.addBinderService(Context.BACKUP_SERVICE, IBackupManager.class,
                (IBackupManager) service);
    }

    @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only the package list and the descriptor are used. The other flags adbBackup takes, such
        // as including APKs or shared storage, are ignored in this stub, unlike the system
        // service.
        if (method.getName().equals("adbBackup")
                && Arrays.asList((String[]) args[args.length - 1]).contains(pkg)) {
            backup(((ParcelFileDescriptor) args[1]).getFileDescriptor());
        } else if (method.getName().equals("adbRestore")) {
            restore(((ParcelFileDescriptor) args[1]).getFileDescriptor());
        }
        Class<?> type = method.getReturnType();
        return type == boolean.class ? false : type.isPrimitive() && type != void.class ? 0 : null;
    }

    private void backup(java.io.FileDescriptor fd) throws IOException {
        OutputStream out = new FileOutputStream(fd);
        out.write(HEADER);
        DeflaterOutputStream deflated = new DeflaterOutputStream(out);
        TarArchiveOutputStream tar = new TarArchiveOutputStream(deflated);
        try (Stream<Path> walk = Files.walk(data)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                // A real full backup writes an apps/<package>/_manifest entry ahead of the app's
                // files; this stub writes none. restore skips such an entry if an archive holds
                // one.
                TarArchiveEntry entry = new TarArchiveEntry("apps/" + pkg + "/" + data.relativize(file));
                entry.setSize(Files.size(file));
                tar.putArchiveEntry(entry);
                Files.copy(file, tar);
                tar.closeArchiveEntry();
            }
        }
        tar.finish();
        deflated.finish();
        out.flush();
    }

    private void restore(java.io.FileDescriptor fd) throws IOException {
        InputStream in = new FileInputStream(fd);
        byte[] header = in.readNBytes(HEADER.length);
        if (!Arrays.equals(HEADER, header)) throw new IOException("not a compressed backup archive");
        TarArchiveInputStream tar = new TarArchiveInputStream(new InflaterInputStream(in));
        if (Files.exists(data)) {
            try (Stream<Path> walk = Files.walk(data)) {
                List<Path> old = walk.sorted(Comparator.reverseOrder()).toList();
                for (Path path : old) if (!path.equals(data)) Files.delete(path);
            }
        }
        String base = "apps/" + pkg + "/";
        for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null;) {
            if (!entry.isFile() || !entry.getName().startsWith(base)
                    || entry.getName().equals(base + "_manifest")) continue;
            // normalize followed by the startsWith check means an entry name containing .. cannot
            // write outside the app folder.
            Path target = data.resolve(entry.getName().substring(base.length())).normalize();
            if (!target.startsWith(data)) throw new IOException("entry outside the app: " + entry.getName());
            Files.createDirectories(target.getParent());
            Files.copy(tar, target);
        }
    }
}
