import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by exec-maven-plugin: unpacks the AARs that maven-dependency-plugin copied,
 * puts the classes of main AARs into the main output folder and those of test AARs into the test
 * output folder, then merges the main AARs' resources with the manifest through Debian's aapt
 * into one resource apk and an R class for com.milaren.aar and for every AAR package with res/.
 *
 * Arguments: aars folder (main/ and test/ inside), classes folder, test classes folder, manifest,
 * R sources folder, resource apk.
 */
public class PrepareAars {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]);
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", args[3], "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", args[4], "-F", args[5]));
        List<String> packages = new ArrayList<>();
        Files.createDirectories(Paths.get(args[4]));

        for (Path aar : list(aars.resolve("main"))) {
            Path unpacked = unpack(aar, Paths.get(args[1]));
            Path res = unpacked.resolve("res");
            if (Files.isDirectory(res) && list(res).size() > 0) {
                fixIdTags(res);
                aapt.add("-S");
                aapt.add(res.toString());
                Matcher m = PACKAGE.matcher(read(unpacked.resolve("AndroidManifest.xml")));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        for (Path aar : list(aars.resolve("test"))) {
            unpack(aar, Paths.get(args[2]));
        }

        if (!packages.isEmpty()) {
            aapt.add("--extra-packages");
            aapt.add(String.join(":", packages));
        }
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + aapt);
        }
    }

    /** Unpacks the AAR into the unpacked/ folder beside main/ and test/, and copies the classes of classes.jar and libs/*.jar into classesDir. */
    private static Path unpack(Path aar, Path classesDir) throws IOException {
        String name = aar.getFileName().toString();
        Path unpacked = aar.getParent().resolveSibling("unpacked").resolve(name.substring(0, name.length() - 4));
        unzip(Files.newInputStream(aar), unpacked);
        List<Path> jars = new ArrayList<>();
        jars.add(unpacked.resolve("classes.jar"));
        if (Files.isDirectory(unpacked.resolve("libs"))) {
            jars.addAll(list(unpacked.resolve("libs")));
        }
        for (Path jar : jars) {
            if (Files.exists(jar)) {
                unzip(Files.newInputStream(jar), classesDir);
            }
        }
        return unpacked;
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !out.startsWith(dir) || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Debian's aapt wants {@code <item type="id" name="x"/>} where AARs write {@code <id name="x"/>}. */
    private static void fixIdTags(Path res) throws IOException {
        for (Path values : list(res)) {
            if (!values.getFileName().toString().startsWith("values")) {
                continue;
            }
            for (Path xml : list(values)) {
                String text = read(xml);
                String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=");
                if (!fixed.equals(text)) {
                    Files.write(xml, fixed.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> result = new ArrayList<>();
            files.sorted().forEach(result::add);
            return result;
        }
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
