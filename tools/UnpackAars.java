import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build helper: Maven cannot put an AAR on a class path. For each AAR in args[0] this unpacks its
 * classes.jar and libs/*.jar into args[1] (the module's target/classes) and, when args[2] is given,
 * its res/ folder, R.txt and package name into args[2]/NAME/ for the app's aapt step.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        Path resOut = args.length > 2 ? Paths.get(args[2]) : null;
        Files.createDirectories(classes);
        Path done = classes.resolve(".unpacked");
        if (Files.exists(done)) return; // unpacked by an earlier build of this target folder
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unzip(zip.getInputStream(e), classes);
                        } else if (resOut != null && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                            Path target = resOut.resolve(name).resolve(n);
                            Files.createDirectories(target.getParent());
                            byte[] data = zip.getInputStream(e).readAllBytes();
                            if (n.startsWith("res/values") && n.endsWith(".xml")) data = fixValues(new String(data, "UTF-8")).getBytes("UTF-8");
                            if (n.startsWith("res/color") && n.endsWith(".xml")) data = new String(data, "UTF-8").replaceAll("\\sandroid:lStar=\"[^\"]*\"", "").getBytes("UTF-8");
                            Files.write(target, data);
                        }
                    }
                }
            }
        }
        Files.createFile(done);
    }

    /** aapt v1 reads neither {@code <id name=…/>} inside resources nor the API 31 attribute lStar. */
    static String fixValues(String xml) {
        return xml.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<id name=\"([^\"]*)\">\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
                Path target = dir.resolve(e.getName()).normalize();
                if (!target.startsWith(dir)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
