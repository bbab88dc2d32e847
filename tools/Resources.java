/*
 * Runs aapt once over the app's resources plus the res folder of each unpacked AAR that has one,
 * then reads the combined R.txt it emits into a map from "type name" to final id. Each library's
 * own R.txt is then re-resolved against that map, grouped by the package named in its manifest,
 * and written as one R.java per package under r-src, so libraries sharing a package merge into one
 * class. Last comes the Robolectric properties file pointing at the manifest and resources.ap_.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Build helper: compiles the app's resources with those of its AARs by Debian's aapt v1, then writes
 * one R class per library package with the final ids (AARs ship R.txt but no R class), and the
 * properties file through which Robolectric finds the manifest and the resource table.
 * Args: manifest, app res dir, folder of unpacked AAR resources, output dir, app package.
 */
public class Resources {
    public static void main(String[] args) throws Exception {
        Path manifest = Paths.get(args[0]).toAbsolutePath(), appRes = Paths.get(args[1]).toAbsolutePath();
        Path aarRes = Paths.get(args[2]).toAbsolutePath(), out = Paths.get(args[3]).toAbsolutePath();
        String appPackage = args[4];
        Files.createDirectories(out.resolve("symbols"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", out.resolve("symbols").toString(), "--output-text-symbols", out.resolve("symbols").toString(),
                "-F", out.resolve("resources.ap_").toString(), "-S", appRes.toString()));
        List<Path> libs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarRes)) { ds.forEach(libs::add); }
        // Sorting fixes the order of the -S folders and of library processing, so the output does
        // not depend on directory listing order.
        Collections.sort(libs);
        for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes to this process's console, and a nonzero exit stops here, before its
        // outputs are read.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> finalIds = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("symbols/R.txt"))) {
            // R.txt lines read "int type name value" or "int[] styleable name { … }"; the split
            // limit of 4 keeps a brace list containing spaces in one field, and keys look like
            // "string app_name".
            String[] f = line.split(" ", 4);
            if (f[0].equals("int")) finalIds.put(f[1] + " " + f[2], f[3]);
        }
        Map<String, Map<String, List<String>>> byPackage = new TreeMap<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            Matcher m = pkg.matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            // A manifest without a package attribute, or one naming the app's own package, gets no
            // R class written here.
            if (!m.find() || m.group(1).equals(appPackage)) continue;
            Map<String, List<String>> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            symbols(Files.readAllLines(rtxt), finalIds, types);
        }
        for (Map.Entry<String, Map<String, List<String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, List<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                // The LinkedHashSet drops lines repeated when several libraries share a package
                // and keeps their first-seen order.
                new LinkedHashSet<>(t.getValue()).forEach(l -> sb.append("    public static final ").append(l).append(";\n"));
                sb.append("  }\n");
            }
            Path file = out.resolve("r-src").resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.append("}\n").toString());
        }
        Path config = out.resolve("test-config/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + out.resolve("resources.ap_")
                + "\nandroid_custom_package=" + appPackage + "\n");
    }

    /** One library's R.txt with the final ids; styleables are rebuilt by attribute name and sorted by id. */
    static void symbols(List<String> lines, Map<String, String> finalIds, Map<String, List<String>> types) {
        // The first pass maps each array name to its library-time ids; Long.decode accepts the 0x
        // prefix, and "{ }" becomes an empty array.
        Map<String, long[]> arrays = new HashMap<>();
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            if (f[0].equals("int[]")) {
                String body = f[3].replaceAll("[{} ]", "");
                arrays.put(f[2], body.isEmpty() ? new long[0] : Arrays.stream(body.split(",")).mapToLong(Long::decode).toArray());
            }
        }
        Map<String, TreeMap<Long, String>> styleables = new TreeMap<>();
        arrays.keySet().forEach(a -> styleables.put(a, new TreeMap<>()));
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            if (!f[0].equals("int")) continue;
            if (!f[1].equals("styleable")) {
                String id = finalIds.get(f[1] + " " + f[2]);
                if (id != null) types.computeIfAbsent(f[1], k -> new ArrayList<>()).add("int " + f[2] + "=" + id);
                continue;
            }
            String owner = null;
            // The longest matching prefix wins, so "Foo_Bar_baz" belongs to array "Foo_Bar" rather
            // than "Foo" when both exist.
            for (String a : arrays.keySet()) if (f[2].startsWith(a + "_") && (owner == null || a.length() > owner.length())) owner = a;
            if (owner == null) continue;
            String attr = f[2].substring(owner.length() + 1);
            long[] libArray = arrays.get(owner);
            int index = Integer.parseInt(f[3].trim());
            Long id = null;
            // An id whose top byte is 0x01 is a framework attribute and keeps its value; otherwise
            // the final id of "attr name" is used, and an attribute found in neither is dropped.
            if (index < libArray.length && (libArray[index] >>> 24) == 0x01) id = libArray[index];
            else if (finalIds.containsKey("attr " + attr)) id = Long.decode(finalIds.get("attr " + attr));
            if (id != null) styleables.get(owner).put(id, attr);
        }
        List<String> out = types.computeIfAbsent("styleable", k -> new ArrayList<>());
        // The TreeMap orders attributes by ascending id, and each index constant is the position
        // in that order: ids 0x7f030002 and 0x010100d4 give {0x10100d4,0x7f030002} with indices 0
        // and 1.
        for (Map.Entry<String, TreeMap<Long, String>> s : styleables.entrySet()) {
            StringBuilder arr = new StringBuilder("int[] " + s.getKey() + "={");
            int i = 0;
            for (Map.Entry<Long, String> a : s.getValue().entrySet()) {
                arr.append(i == 0 ? "" : ",").append("0x").append(Long.toHexString(a.getKey()));
                out.add("int " + s.getKey() + "_" + a.getValue() + "=" + i++);
            }
            out.add(arr.append("}").toString());
        }
    }
}
