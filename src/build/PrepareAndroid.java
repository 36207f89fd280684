// Build step run by maven-antrun-plugin: puts the classes of the AARs that maven-dependency-plugin
// copied on the class paths, and makes the R classes and the resource apk with Debian's aapt.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base + "/src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", target + "/r", "-F", target + "/resources.ap_"));
        List<String> packages = new ArrayList<>();
        for (String kind : List.of("main", "test")) {
            Path classes = target.resolve(kind.equals("main") ? "classes" : "test-classes");
            File[] aars = target.resolve("aar/" + kind).toFile().listFiles();
            Arrays.sort(aars);
            for (File aar : aars) {
                Path res = target.resolve("aar/res/" + aar.getName());
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        String name = entry.getName();
                        if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                            unjar(zip.getInputStream(entry), classes);
                        } else if (kind.equals("main") && name.startsWith("res/") && !entry.isDirectory()) {
                            Path out = res.resolve(name);
                            Files.createDirectories(out.getParent());
                            byte[] data = zip.getInputStream(entry).readAllBytes();
                            if (name.startsWith("res/values")) {
                                // Two forms that Debian's aapt does not read.
                                data = new String(data, "UTF-8")
                                    .replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                                    .getBytes("UTF-8");
                            }
                            Files.write(out, data);
                        } else if (kind.equals("main") && name.equals("AndroidManifest.xml")) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(zip.getInputStream(entry).readAllBytes(), "UTF-8"));
                            if (m.find()) packages.add(m.group(1));
                        }
                    }
                }
                if (Files.isDirectory(res.resolve("res"))) command.addAll(List.of("-S", res.resolve("res").toString()));
            }
        }
        Files.createDirectories(target.resolve("r"));
        command.addAll(List.of("--extra-packages", String.join(":", packages)));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target + "/classes"));
        try (var files = Files.walk(target.resolve("r"))) {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the R classes");
        }
    }

    static void unjar(InputStream in, Path into) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/MANIFEST")) continue;
                Path out = into.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
