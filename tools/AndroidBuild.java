/*
 * Build step run by maven-antrun (java AndroidBuild.java ...): expands the classes of each AAR
 * (classes.jar and libs/*.jar) into the main or test output folder, then makes the resource
 * package and the R classes with Debian's aapt2 from the AARs' res/ folders and src/main/res.
 * Arguments: androidDir classesDir testClassesDir srcMain linkJar rJavaDir.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * main works in a fixed order: it expands the AARs, compiles resources for each AAR and for the
 * app, then runs a single link. Stamp files and existing zips let a rerun skip work that is
 * already done.
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path androidDir = Paths.get(args[0]);
        Path classes = Paths.get(args[1]);
        Path testClasses = Paths.get(args[2]);
        Path srcMain = Paths.get(args[3]);
        String linkJar = args[4];
        Path rJava = Paths.get(args[5]);

        // AARs in aar-main feed the main classes and the linked resources. Those found only in
        // aar-all go to the test classes. The TreeSet keeps the processing order stable.
        Set<String> mainAars = names(androidDir.resolve("aar-main"));
        List<String> packages = new ArrayList<>();
        List<Path> compiled = new ArrayList<>();
        Path compiledDir = Files.createDirectories(androidDir.resolve("compiled"));
        for (String name : names(androidDir.resolve("aar-all"))) {
            boolean main = mainAars.contains(name);
            Path aar = androidDir.resolve(main ? "aar-main" : "aar-all").resolve(name);
            Path resDir = androidDir.resolve("res").resolve(name);
            Path stamp = androidDir.resolve("expanded").resolve(name);
            // The stamp is created only after expand returns. If expansion throws, there is no
            // stamp, and the AAR is expanded again on the next run.
            if (!Files.exists(stamp)) {
                expand(aar, main ? classes : testClasses, resDir);
                Files.createDirectories(stamp.getParent());
                Files.createFile(stamp);
            }
            String pkg = manifestPackage(aar);
            if (main && Files.isDirectory(resDir)) {
                Path zip = compiledDir.resolve(name + ".zip");
                // An existing zip is reused, so changed library resources are recompiled only once
                // that zip is deleted.
                if (!Files.exists(zip)) aapt2("compile", "--dir", resDir.toString(), "-o", zip.toString());
                compiled.add(zip);
            }
            // Packages are kept in first-seen order without repeats, and --extra-packages uses
            // them to generate an R class for each library package.
            if (main && pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }

        Path appZip = compiledDir.resolve("app.zip");
        // The app's resources are compiled on every run, unlike the AAR zips.
        aapt2("compile", "--dir", srcMain.resolve("res").toString(), "-o", appZip.toString());
        compiled.add(appZip);

        List<String> link = new ArrayList<>(List.of("link", "--auto-add-overlay", "--no-version-vectors",
                "-I", linkJar, "--manifest", srcMain.resolve("AndroidManifest.xml").toString(),
                "--java", Files.createDirectories(rJava).toString(),
                "-o", androidDir.resolve("resources.ap_").toString()));
        // The app's zip is added last. With overlay semantics the last conflicting resource wins,
        // so app resources override those of the libraries.
        for (Path zip : compiled) { link.add("-R"); link.add(zip.toString()); }
        link.add("--extra-packages");
        link.add(String.join(":", packages));
        aapt2(link.toArray(new String[0]));
    }

    static Set<String> names(Path dir) throws IOException {
        Set<String> out = new TreeSet<>();
        // Only *.aar names are listed, sorted. A missing folder makes the stream throw.
        try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path p : s) out.add(p.getFileName().toString());
        }
        return out;
    }

    static void expand(Path aar, Path classesDir, Path resDir) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        unzip(in, classesDir);
                    }
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    copy(zip.getInputStream(e), resDir.resolve(n.substring(4)));
                }
            }
        }
    }

    static void unzip(ZipInputStream in, Path dir) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            // Manifest and signature files are skipped so they do not collect in the classes
            // folder. A same-named class from a later jar replaces an earlier one.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith(".SF") || n.endsWith(".RSA")) continue;
            copy(in, dir.resolve(n));
        }
    }

    static void copy(InputStream in, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        // On a ZipInputStream, reading stops at the end of the current entry, so each call copies
        // just one file.
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }

    static String manifestPackage(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry e = zip.getEntry("AndroidManifest.xml");
            if (e == null) return null;
            String xml = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
            // The first package="..." attribute wins. Without one the result is null, and that AAR
            // adds no extra package.
            return m.find() ? m.group(1) : null;
        }
    }

    static void aapt2(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("aapt2");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The exit status is checked after inheritIO has sent aapt2's output to the build log. A
        // nonzero status throws with the subcommand's name, for example "aapt2 link failed".
        if (p.waitFor() != 0) throw new IllegalStateException("aapt2 " + args[0] + " failed");
    }
}
