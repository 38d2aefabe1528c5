/*
 * main takes an exclusive lock on helper.lock and hands every path to run, which works in a fixed
 * order. It first decides from deps.stamp whether the unpacked outputs are current, then either
 * unpacks the archives or only re-reads their manifests, rewrites the libraries' values once after
 * a fresh unpack, and on every run calls aapt and syncs the generated R sources. rewriteValues
 * walks each library's res folder and passes every values file to rewriteValuesFile. That method
 * gathers attrs and styleables through define into two maps, which rewriteValues then writes out
 * as a single merged attrs.xml.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The build's helper, run by exec-maven-plugin in generate-sources (java build/BuildHelper.java basedir target).
 * Maven puts no aar or apklib on the class path, and Debian's aapt (aapt1) can't read the libraries' values as
 * they are. This unpacks target/deps (copied there by maven-dependency-plugin): each aar's classes.jar and
 * libs/*.jar into the class output (androidx.test ones into the test output), each apklib's sources into a
 * generated source root; rewrites the libraries' values for aapt1 (one merged definition per attr and per
 * declare-styleable, ids as items, "@id/" as "@+id/" in their layouts); then runs aapt once to make R for the
 * app and every library package with resources, and the resource apk that Robolectric reads through
 * com/android/tools/test_config.properties.
 */
public class BuildHelper {

    /**
     * Passed to aapt with -I, so android: attributes and framework resources resolve against it
     * without being packaged into resources.ap_.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * Both arguments are required; with fewer than two, reading args ends in an
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        // Paths are made absolute because they go into the aapt command line and into
        // test_config.properties, which are read from other working directories.
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        Path deps = target.resolve("deps");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path libRes = target.resolve("lib-res");
        Path apklibSrc = target.resolve("generated-sources/apklib");
        Path genR = target.resolve("generated-sources/r");

        // Several builds may share this target folder: one at a time unpacks and links.
        Files.createDirectories(target);
        // The channel opens with CREATE and WRITE, so the lock file is made on first use;
        // try-with-resources releases the lock even when run throws.
        try (java.nio.channels.FileChannel lock = java.nio.channels.FileChannel.open(target.resolve("helper.lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE)) {
            // lock() blocks until no other process holds the file, so a second build waits here
            // and does not fail.
            lock.lock();
            run(base, target, deps, classes, testClasses, libRes, apklibSrc, genR);
        }
    }

    static void run(Path base, Path target, Path deps, Path classes, Path testClasses, Path libRes, Path apklibSrc,
            Path genR) throws Exception {
        // target/deps must exist: listFiles would return null and the sort would fail.
        File[] files = deps.toFile().listFiles();
        // Sorting by name keeps the stamp text and the insertion order of resDirs the same from
        // run to run, since listFiles order is unspecified.
        Arrays.sort(files, Comparator.comparing(File::getName));
        // The stamp is just the sorted names joined by newlines, for example "a.aar\nb.apklib".
        // Archive sizes and contents are not compared.
        String stampText = String.join("\n", Stream.of(files).map(File::getName).toArray(String[]::new));
        Path stamp = target.resolve("deps.stamp");
        // Besides a matching stamp, both output folders and one marker class in each class output
        // must exist, so a wiped classes folder forces a fresh unpack.
        boolean unpacked = Files.exists(stamp) && Files.readString(stamp).equals(stampText)
                && Files.isDirectory(libRes) && Files.isDirectory(apklibSrc)
                && Files.exists(classes.resolve("android/support/v4/app/ActivityCompat.class"))
                && Files.exists(testClasses.resolve("androidx/test/platform/app/InstrumentationRegistry.class"));

        // resDirs maps an archive's base name to its extracted res folder. packages collects
        // manifest packages, and the set drops any duplicates.
        Map<String, Path> resDirs = new LinkedHashMap<>();
        Set<String> packages = new LinkedHashSet<>();
        // Old library resources and apklib sources are removed before a fresh unpack. The class
        // outputs are not cleared.
        if (!unpacked) {
            delete(libRes);
            delete(apklibSrc);
        }
        // The loop also runs when nothing needs unpacking, because resDirs and packages are
        // rebuilt from the archives on every run to build the aapt command.
        for (File f : files) {
            String name = f.getName();
            boolean apklib = name.endsWith(".apklib");
            if (!apklib && !name.endsWith(".aar")) {
                continue;
            }
            // Only the last extension is dropped, for example "x.y-1.0.aar" gives "x.y-1.0". That
            // name is both the lib-res folder and the key the ordering passes test.
            String lib = name.substring(0, name.lastIndexOf('.'));
            Path res = libRes.resolve(lib).resolve("res");
            try (ZipFile zip = new ZipFile(f)) {
                String pkg = manifestPackage(zip);
                if (!unpacked) {
                    Path out = name.startsWith("androidx.test.") ? testClasses : classes;
                    for (ZipEntry e : list(zip)) {
                        String n = e.getName();
                        if (e.isDirectory()) {
                            continue;
                        }
                        if (n.equals("classes.jar") || (!apklib && n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), out);
                        } else if (n.startsWith("res/")) {
                            // Stripping "res/" maps "res/layout/a.xml" to
                            // lib-res/<lib>/res/layout/a.xml.
                            copy(zip.getInputStream(e), res.resolve(n.substring(4)));
                        } else if (apklib && n.startsWith("src/") && n.endsWith(".java")) {
                            // Stripping "src/" maps "src/com/x/A.java" to
                            // generated-sources/apklib/com/x/A.java.
                            copy(zip.getInputStream(e), apklibSrc.resolve(n.substring(4)));
                        }
                    }
                }
                // An archive joins the aapt run only when it has both a res folder and a manifest
                // package.
                if (Files.isDirectory(res) && pkg != null) {
                    resDirs.put(lib, res);
                    packages.add(pkg);
                }
            }
        }
        if (!unpacked) {
            // This runs only after a fresh unpack because it edits the copied files in place. A
            // second pass would find their attrs and styleables already removed and would
            // overwrite the merged file with an empty one.
            rewriteValues(resDirs.values(), libRes.resolve("zz-merged/res/values"));
            // hasDividerBeforeChildAt is protected in LinearLayout on this SDK.
            Path ics = apklibSrc.resolve("com/viewpagerindicator/IcsLinearLayout.java");
            if (Files.exists(ics)) {
                Files.writeString(ics, Files.readString(ics).replace(
                        "private boolean hasDividerBeforeChildAt", "protected boolean hasDividerBeforeChildAt"));
            }
            // The stamp is written last, so a run that fails earlier leaves no matching stamp and
            // the next run unpacks again.
            Files.writeString(stamp, stampText);
        }

        // Resource order: app first, then androidx/material/qmui and others, then the support library, apklibs last.
        List<Path> order = new ArrayList<>();
        order.add(base.resolve("src/main/res"));
        // The prefixes do not overlap, so each library goes into exactly one pass. Within a pass,
        // libraries keep the sorted file-name order.
        for (int pass = 0; pass < 3; pass++) {
            for (Map.Entry<String, Path> e : resDirs.entrySet()) {
                String n = e.getKey();
                boolean support = n.startsWith("com.android.support.") || n.startsWith("android.arch.");
                boolean apklib = n.startsWith("com.github.chrisbanes") || n.startsWith("com.viewpagerindicator");
                if ((pass == 0 && !support && !apklib) || (pass == 1 && support) || (pass == 2 && apklib)) {
                    order.add(e.getValue());
                }
            }
        }
        // The merged folder goes last. After rewriting, it holds the only attr and
        // declare-styleable definitions from the libraries.
        order.add(libRes.resolve("zz-merged/res"));
        // The app's own package is already covered by --custom-package, so it is left out of the
        // extra packages.
        packages.remove("com.elrifen.app");

        // aapt writes into a fresh folder; only changed R files are copied over, so javac sees stable sources.
        Path freshR = Files.createTempDirectory(target, "r");
        // -m makes aapt write R.java under package folders inside -J. -f lets it overwrite
        // existing output.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--non-constant-id", "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        // aapt gives precedence to the first -S folder that holds a resource, so this list order
        // settles which definition wins.
        for (Path p : order) {
            cmd.add("-S");
            cmd.add(p.toString());
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // Each package in --extra-packages gets its own R class, with the same ids as the app's R.
        cmd.addAll(List.of("-I", FRAMEWORK_RES, "--custom-package", "com.elrifen.app",
                "--extra-packages", String.join(":", packages), "-J", freshR.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's messages straight into the build output.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        List<Path> fresh;
        try (Stream<Path> s = Files.walk(freshR)) {
            fresh = s.filter(Files::isRegularFile).toList();
        }
        // A relative path such as com/x/R.java lands at the same place under generated-sources/r.
        // R files that aapt no longer produces stay there.
        for (Path f : fresh) {
            Path to = genR.resolve(freshR.relativize(f).toString());
            // Files.mismatch returns -1 only for identical files, so a file is copied only when it
            // is new or its content differs.
            if (!Files.exists(to) || Files.mismatch(f, to) != -1) {
                Files.createDirectories(to.getParent());
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The fresh folder is removed only after a successful aapt run and copy.
        delete(freshR);

        // This is rewritten on every run with absolute paths, so it always points at the current
        // target folder.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.elrifen.app\n");
    }

    /** One definition per attr name: formats and enum/flag values combined. */
    static class AttrDef {
        /**
         * Formats are kept in first-seen order and later joined with "|".
         */
        final Set<String> formats = new LinkedHashSet<>();
        /**
         * Maps enum or flag names to their values; the first value seen for a name is kept.
         */
        final Map<String, String> values = new LinkedHashMap<>();
        /**
         * Decided by the first child element ever recorded for the attr. It sets whether every
         * value is written as flag or enum.
         */
        boolean flag;
    }

    /**
     * Every XML under each res folder is visited, and its parent folder's name prefix picks the
     * treatment, so qualified folders such as values-v21 count too.
     */
    static void rewriteValues(Iterable<Path> resDirs, Path mergedDir) throws Exception {
        Map<String, AttrDef> attrs = new LinkedHashMap<>();
        Map<String, Set<String>> styleables = new LinkedHashMap<>();
        for (Path res : resDirs) {
            List<Path> xmls;
            try (Stream<Path> s = Files.walk(res)) {
                xmls = s.filter(x -> x.toString().endsWith(".xml")).toList();
            }
            for (Path xml : xmls) {
                String dir = xml.getParent().getFileName().toString();
                if (dir.startsWith("values")) {
                    rewriteValuesFile(xml, attrs, styleables);
                } else if (dir.startsWith("layout")) {
                    String text = Files.readString(xml);
                    // Only references that open a quoted value are changed, for example
                    // android:layout_below="@id/title" becomes "@+id/title".
                    String fixed = text.replace("\"@id/", "\"@+id/");
                    if (!fixed.equals(text)) {
                        Files.writeString(xml, fixed);
                    }
                }
            }
        }
        // The merged file lists all attrs first and then all styleables, each in the order it was
        // first met across libraries.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, AttrDef> e : attrs.entrySet()) {
            AttrDef d = e.getValue();
            sb.append("    <attr name=\"").append(e.getKey()).append('"');
            // An attr that was only referenced, never given a format, is written without a format
            // attribute.
            if (!d.formats.isEmpty()) {
                sb.append(" format=\"").append(String.join("|", d.formats)).append('"');
            }
            if (d.values.isEmpty()) {
                sb.append("/>\n");
                continue;
            }
            sb.append(">\n");
            for (Map.Entry<String, String> v : d.values.entrySet()) {
                // All values of one attr share a single tag, chosen by AttrDef.flag.
                sb.append("        <").append(d.flag ? "flag" : "enum").append(" name=\"").append(v.getKey())
                        .append("\" value=\"").append(v.getValue()).append("\"/>\n");
            }
            sb.append("    </attr>\n");
        }
        // Each styleable lists attrs by name only. Their definitions come from the attr entries
        // above, or from the framework for android: names.
        for (Map.Entry<String, Set<String>> e : styleables.entrySet()) {
            sb.append("    <declare-styleable name=\"").append(e.getKey()).append("\">\n");
            for (String a : e.getValue()) {
                sb.append("        <attr name=\"").append(a).append("\"/>\n");
            }
            sb.append("    </declare-styleable>\n");
        }
        sb.append("</resources>\n");
        Files.createDirectories(mergedDir);
        Files.writeString(mergedDir.resolve("attrs.xml"), sb.toString());
    }

    /**
     * Top-level attr and declare-styleable elements are taken out of the file and recorded in the
     * shared maps. id elements are rewritten in place.
     */
    static void rewriteValuesFile(Path xml, Map<String, AttrDef> attrs, Map<String, Set<String>> styleables)
            throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc = f.newDocumentBuilder().parse(xml.toFile());
        Element root = doc.getDocumentElement();
        boolean changed = false;
        // children returns a copy, so removing or replacing nodes during the loop does not skip
        // siblings the way iterating a live NodeList would.
        for (Node n : children(root)) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            if (tag.equals("attr")) {
                define(e, attrs);
                root.removeChild(e);
                changed = true;
            } else if (tag.equals("declare-styleable")) {
                // Styleables with the same name in different files merge into one set of attr
                // names.
                Set<String> set = styleables.computeIfAbsent(e.getAttribute("name"), k -> new LinkedHashSet<>());
                for (Node c : children(e)) {
                    if (c instanceof Element && ((Element) c).getTagName().equals("attr")) {
                        set.add(((Element) c).getAttribute("name"));
                        // Attrs defined inside a styleable are also recorded globally, because the
                        // merged styleable only refers to them by name.
                        define((Element) c, attrs);
                    }
                }
                root.removeChild(e);
                changed = true;
            } else if (tag.equals("id")) {
                Element item = doc.createElement("item");
                item.setAttribute("type", "id");
                item.setAttribute("name", e.getAttribute("name"));
                root.replaceChild(item, e);
                changed = true;
            }
        }
        // Only changed files are written back, so files without attrs, styleables or ids keep
        // their bytes.
        if (changed) {
            var t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            t.transform(new DOMSource(doc), new StreamResult(xml.toFile()));
        }
    }

    /**
     * Merges one attr element into the map. Repeated names add formats and new values instead of
     * creating a second definition.
     */
    static void define(Element e, Map<String, AttrDef> attrs) {
        String name = e.getAttribute("name");
        // Framework attrs are not redefined. They still appear by name in the styleables that list
        // them.
        if (name.startsWith("android:")) {
            return;
        }
        AttrDef d = attrs.computeIfAbsent(name, k -> new AttrDef());
        String format = e.getAttribute("format");
        if (!format.isEmpty()) {
            // "reference|color" adds two entries, and a format repeated in another file is stored
            // only once.
            d.formats.addAll(Arrays.asList(format.split("\\|")));
        }
        for (Node c : children(e)) {
            if (c instanceof Element) {
                Element v = (Element) c;
                // Only the first child ever recorded sets flag; later children do not change it.
                if (d.values.isEmpty()) {
                    d.flag = v.getTagName().equals("flag");
                }
                // For a duplicate name the first value wins, for example enum left=0 followed by
                // left=3 keeps 0.
                d.values.putIfAbsent(v.getAttribute("name"), v.getAttribute("value"));
            }
        }
    }

    /**
     * Copies the live NodeList into a list that does not change when the DOM does.
     */
    static List<Node> children(Node n) {
        List<Node> list = new ArrayList<>();
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            list.add(nl.item(i));
        }
        return list;
    }

    /**
     * Returns null when the archive has no AndroidManifest.xml or the text has no package
     * attribute.
     */
    static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry m = zip.getEntry("AndroidManifest.xml");
        if (m == null) {
            return null;
        }
        String text = new String(zip.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8);
        // The regex reads the manifest as plain text and takes the first match, for example
        // package="a.b.c" gives a.b.c.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Copies the entries into a list so the caller can use an enhanced for loop.
     */
    static List<ZipEntry> list(ZipFile zip) {
        List<ZipEntry> list = new ArrayList<>();
        zip.entries().asIterator().forEachRemaining(list::add);
        return list;
    }

    /**
     * Reads the nested jar from the stream and extracts only its class files under out, keeping
     * their package paths.
     */
    static void unjar(InputStream in, Path out) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String n = e.getName();
                // Resources, META-INF files and module-info.class are not extracted.
                if (!e.isDirectory() && n.endsWith(".class") && !n.startsWith("META-INF/")
                        && !n.equals("module-info.class")) {
                    copy(zin, out.resolve(n));
                }
            }
        }
    }

    /**
     * Creates missing parent folders and overwrites any file already at the destination.
     */
    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A missing path is ignored.
     */
    static void delete(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                // In reverse sort order a folder's entries come before the folder itself, so each
                // folder is already empty when it is deleted.
                for (Path x : s.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(x);
                }
            }
        }
    }
}
