/*
 * Unpacks the AARs under target/aar/main and target/aar/test, builds resources from them, and
 * points Robolectric at the result. Each main AAR's class jars are unpacked into target/classes
 * and its res/ is copied under target/aar-res. A test AAR that is not also in main goes only into
 * target/test-classes. One aapt command gains a -S directory and a package for each main AAR that
 * has resources. aapt then writes resources.ap_ and the R sources, javac compiles those into
 * target/classes, and a properties file in test-classes names the outputs. Each step reads what
 * the step before it wrote, so the order in main is fixed.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Does for the Maven build what the Android Gradle plugin does: unpacks each AAR's classes onto
 * the classpath (test-only AARs onto the test classpath), compiles the app's and the libraries'
 * resources with aapt into one resource apk and R classes, and tells Robolectric where they are.
 * Run by the build: java build/AndroidResources.java target
 */
public class AndroidResources {
    /**
     * Passed to aapt with -I, so android: references in the app's and the libraries' resources
     * resolve against this framework package. It is not compiled into the output.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Captures the manifest's package attribute value, for example "a.b" from package="a.b". Only
     * the first match in the file is used.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        // args[0] is the build output directory. A relative value such as "target" is made
        // absolute first, so its parent is the project directory that src/main is resolved
        // against.
        Path target = Path.of(args[0]).toAbsolutePath();
        Path base = target.getParent();
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res");
        List<String> packages = new ArrayList<>();
        // -m makes aapt place R.java in package folders under the -J directory, and -F names the
        // resource apk it writes. More -S directories and --extra-packages are appended below,
        // before the command runs.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-m",
            "-J", target.resolve("generated-sources/r").toString(),
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
            "-F", target.resolve("resources.ap_").toString()));
        // The app's own res directory goes in before any AAR's res. aapt gives the left-most -S
        // directory precedence on duplicate names, so the app's resources win over a library's.
        if (Files.isDirectory(base.resolve("src/main/res"))) command.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        Files.createDirectories(target.resolve("generated-sources/r"));
        // Holds the file names of the main AARs, so the test loop can skip any AAR that was
        // already unpacked into classes.
        List<String> mainAars = new ArrayList<>();
        for (Path aar : aars(target.resolve("aar/main"))) {
            mainAars.add(aar.getFileName().toString());
            unpackClasses(aar, classes);
            Path res = resRoot.resolve(aar.getFileName().toString());
            // Only an AAR that holds res/ files adds a -S directory and its package. One with
            // classes only adds neither.
            if (unpackResources(aar, res)) {
                command.add("-S");
                command.add(res.resolve("res").toString());
                packages.add(manifestPackage(aar));
            }
        }
        for (Path aar : aars(target.resolve("aar/test"))) {
            // A test AAR with the same file name as a main AAR is skipped. Its classes are already
            // in the classes directory.
            if (!mainAars.contains(aar.getFileName().toString())) unpackClasses(aar, testClasses);
        }
        command.add("--extra-packages");
        // With --extra-packages, aapt also writes an R class in each library package, so library
        // code that refers to its own R compiles and resolves. For two libraries the value reads
        // "a.b:c.d".
        command.add(String.join(":", packages));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // inheritIO shows aapt's messages in the build log. A non-zero exit stops the run before
        // any R class is compiled.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The R classes compile straight into the main classes directory, next to the unpacked
        // library classes.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        try (Stream<Path> files = Files.walk(target.resolve("generated-sources/r"))) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        // A null file manager and null streams make javac use its default file handling and the
        // process's console. Any non-zero result aborts the run.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac of R failed");
        }

        // Robolectric looks up this resource on the test classpath to find the manifest, assets
        // and resource apk.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The manifest and assets are the app's own files under src/main, not merged ones. The
        // trailing empty string ends the file with a newline.
        Files.writeString(config, String.join("\n",
            "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
            "android_merged_assets=" + base.resolve("src/main/assets"),
            "android_resource_apk=" + target.resolve("resources.ap_"),
            "android_custom_package=com.example.pluxarasquawk", ""));
    }

    /**
     * A missing directory yields an empty list. Sorting by path fixes the AAR order, and with it
     * the -S order and which AAR's copy of a duplicate class file is written last.
     */
    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Unzips classes.jar and libs/*.jar of one AAR into a classes directory. */
    static void unpackClasses(Path aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : zip.stream().toList()) {
                String name = entry.getName();
                // Only classes.jar and jars directly or deeply under libs/ are read. Every other
                // entry, such as res/ or the manifest, is ignored here.
                if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                    for (ZipEntry inner; (inner = jar.getNextEntry()) != null; ) {
                        // Directory entries are skipped because createDirectories below makes
                        // parent folders as needed. module-info.class is left out so that no
                        // library's module descriptor lands in the shared classes directory.
                        if (inner.isDirectory() || inner.getName().endsWith("module-info.class")) continue;
                        Path out = into.resolve(inner.getName());
                        Files.createDirectories(out.getParent());
                        // Files.copy reads from the ZipInputStream only up to the end of the
                        // current inner entry. REPLACE_EXISTING lets a later jar overwrite a class
                        // that an earlier one wrote.
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Copies an AAR's res/ out, rewriting the two forms that aapt v1 with the API-29 framework
     * rejects; returns whether there was any.
     */
    static boolean unpackResources(Path aar, Path into) throws IOException {
        boolean any = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : zip.stream().toList()) {
                // Entries keep their res/ prefix under the target directory, which is why main
                // passes res.resolve("res") to aapt.
                if (entry.isDirectory() || !entry.getName().startsWith("res/")) continue;
                any = true;
                Path out = into.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    byte[] bytes = in.readAllBytes();
                    if (entry.getName().endsWith(".xml")) {
                        // Only XML is decoded and rewritten, as UTF-8. For example, <id
                        // name="foo"/> becomes <item type="id" name="foo"/>, and the android:lStar
                        // attr declaration becomes a local float attr named android_lStar. Images
                        // and other files are copied byte for byte.
                        String text = new String(bytes, StandardCharsets.UTF_8)
                            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                        bytes = text.getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, bytes);
                }
            }
        }
        // Becomes true only once a non-directory res/ entry is written.
        return any;
    }

    static String manifestPackage(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(),
                StandardCharsets.UTF_8);
            Matcher matcher = PACKAGE.matcher(manifest);
            // An AAR that has resources but no package attribute stops the build here, since its R
            // class could not be named.
            if (!matcher.find()) throw new IllegalStateException("no package in " + aar);
            return matcher.group(1);
        }
    }
}
