/*
 * Stand-in for the molconvert program: "molconvert FORMAT IN[{format}] -o OUT" reads the input
 * file (in the format given in braces, else detected) and writes all its molecules in FORMAT;
 * mrv gives one document holding an MDocument for each molecule.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Molconvert {
    public static void main(String[] args) {
        try {
            List<String> operands = new ArrayList<>();
            String out = null;
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-o") && i + 1 < args.length) {
                    out = args[++i];
                } else {
                    operands.add(args[i]);
                }
            }
            if (operands.size() != 2) {
                System.err.println("Usage: molconvert FORMAT IN[{format}] [-o OUT]");
                System.exit(2);
            }
            String format = operands.get(0);
            String in = operands.get(1);
            String inFormat = null;
            if (in.endsWith("}") && in.lastIndexOf('{') >= 0) {
                inFormat = in.substring(in.lastIndexOf('{') + 1, in.length() - 1);
                in = in.substring(0, in.lastIndexOf('{'));
            }
            List<Molecule> mols = new ArrayList<>();
            try (MolImporter importer = new MolImporter(new File(in), inFormat)) {
                for (Molecule m; (m = importer.read()) != null;) {
                    mols.add(m);
                }
            }
            StringBuilder res = new StringBuilder();
            if (format.equals("mrv")) {
                res.append(MrvFormat.write(mols));
            } else {
                for (Molecule m : mols) {
                    String s = MolExporter.exportToFormat(m, format);
                    res.append(s).append(s.endsWith("\n") ? "" : "\n");
                }
            }
            try (OutputStream o = out == null ? System.out : new FileOutputStream(out)) {
                o.write(res.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("molconvert: " + e);
            System.exit(1);
        }
    }
}
