/*
 * Part of the MolImporter/MolExporter stand-in: Marvin's XML format (mrv), read and written.
 * Names are molecule titles; property values keep their type through a dataType attribute;
 * contracted superatom S-groups are nested molecules referred to by their placeholder atom.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

import org.openscience.cdk.config.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class MrvFormat {
    static List<Molecule> read(byte[] content) throws MolFormatException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(content));
        } catch (Exception e) {
            throw new MolFormatException("Not an MRV document: " + e.getMessage(), e);
        }
        List<Molecule> res = new ArrayList<>();
        NodeList molecules = doc.getElementsByTagName("molecule");
        for (int i = 0; i < molecules.getLength(); i++) {
            Element e = (Element) molecules.item(i);
            if (!e.getParentNode().getNodeName().equals("molecule")) {
                res.add(readMolecule(e));
            }
        }
        return res;
    }

    private static Molecule readMolecule(Element e) throws MolFormatException {
        Molecule m = new Molecule();
        if (e.hasAttribute("title")) {
            m.setName(e.getAttribute("title"));
        }
        for (Element p : children(child(e, "propertyList"), "property")) {
            Element scalar = child(p, "scalar");
            String key = p.hasAttribute("title") ? p.getAttribute("title") : p.getAttribute("dictRef");
            m.setPropertyObject(key, scalar == null ? null : value(scalar.getAttribute("dataType"), scalar.getTextContent()));
        }
        Map<String, MolAtom> ids = new HashMap<>();
        Map<MolAtom, String> sgroupRefs = new HashMap<>();
        for (Map<String, String> attrs : atoms(child(e, "atomArray"))) {
            MolAtom a = readAtom(attrs);
            ids.put(attrs.get("id"), a);
            m.add(a);
            if (attrs.containsKey("sgroupRef") && !attrs.get("sgroupRef").equals("0")) {
                sgroupRefs.put(a, attrs.get("sgroupRef"));
            }
        }
        readBonds(e, ids, m);
        for (Element sge : children(e, "molecule")) {
            if (sgroupRefs.containsValue(sge.getAttribute("id"))) {
                readSgroup(sge, m, ids, sgroupRefs);
            }
        }
        if (!sgroupRefs.isEmpty()) {
            m.contractSgroups();
        }
        return m;
    }

    /** Adds the S-group expanded in the place of its placeholder atom, to be contracted afterwards. */
    private static void readSgroup(Element sge, Molecule m, Map<String, MolAtom> ids, Map<MolAtom, String> sgroupRefs)
            throws MolFormatException {
        MolAtom placeholder = null;
        for (Map.Entry<MolAtom, String> ref : sgroupRefs.entrySet()) {
            if (ref.getValue().equals(sge.getAttribute("id"))) {
                placeholder = ref.getKey();
            }
        }
        Sgroup sg = new Sgroup(sge.getAttribute("title"));
        for (Map<String, String> attrs : atoms(child(sge, "atomArray"))) {
            MolAtom a = readAtom(attrs);
            ids.put(attrs.get("id"), a);
            sg.add(a);
            if (!attrs.getOrDefault("attachmentPoint", "0").equals("0")) {
                sg.setAttachmentAtom(a);
            }
        }
        MolAtom attachment = sg.getAttachmentAtom() != null ? sg.getAttachmentAtom() : sg.getAtoms().get(0);
        sg.setAttachmentAtom(attachment);
        double dx = placeholder.getX() - attachment.getX();
        double dy = placeholder.getY() - attachment.getY();
        for (MolAtom a : sg.getAtoms()) {
            a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
            m.add(a);
        }
        readBonds(sge, ids, m);
        for (int i = placeholder.getBondCount() - 1; i >= 0; i--) {
            MolBond b = placeholder.getBond(i);
            m.add(new MolBond(attachment, b.getOtherAtom(placeholder), b.getType()));
        }
        m.removeAtom(placeholder);
        m.addSgroup(sg);
    }

    private static void readBonds(Element e, Map<String, MolAtom> ids, Molecule m) throws MolFormatException {
        for (Element b : children(child(e, "bondArray"), "bond")) {
            String[] refs = b.getAttribute("atomRefs2").trim().split("\\s+");
            MolAtom a1 = ids.get(refs[0]);
            MolAtom a2 = ids.get(refs.length > 1 ? refs[1] : null);
            if (a1 == null || a2 == null) {
                throw new MolFormatException("Bond of unknown atoms: " + b.getAttribute("atomRefs2"));
            }
            String order = b.getAttribute("order");
            m.add(new MolBond(a1, a2, order.equals("A") ? MolBond.AROMATIC : order.isEmpty() ? 1 : Integer.parseInt(order)));
        }
    }

    private static MolAtom readAtom(Map<String, String> attrs) {
        String symbol = attrs.getOrDefault("elementType", "C");
        int atno = Elements.ofString(symbol).number();
        MolAtom a;
        if (attrs.containsKey("sgroupRef") && !attrs.get("sgroupRef").equals("0")) {
            a = new MolAtom(MolAtom.SGROUP);
        } else if (atno >= 1 && atno <= 118 && !symbol.equals("R")) {
            a = new MolAtom(atno);
        } else {
            a = CdkBridge.pseudoAtom(symbol);
            if (attrs.containsKey("rgroupRef")) {
                a.setRgroup(Integer.parseInt(attrs.get("rgroupRef")));
            }
        }
        String alias = attrs.get("mrvAlias");
        if (alias != null && !alias.equals("0")) {
            a.setAliasstr(alias);
        }
        a.setCharge(Integer.parseInt(attrs.getOrDefault("formalCharge", "0")));
        a.setMassno(Integer.parseInt(attrs.getOrDefault("isotope", "0")));
        a.setXYZ(Double.parseDouble(attrs.getOrDefault("x2", "0")), Double.parseDouble(attrs.getOrDefault("y2", "0")), 0);
        return a;
    }

    /** The attributes of each atom, of the atom elements or of the space separated arrays of atomArray. */
    private static List<Map<String, String>> atoms(Element atomArray) {
        List<Map<String, String>> res = new ArrayList<>();
        if (atomArray == null) {
            return res;
        }
        List<Element> atoms = children(atomArray, "atom");
        if (!atoms.isEmpty()) {
            for (Element atom : atoms) {
                res.add(attributes(atom, false));
            }
            return res;
        }
        for (Map.Entry<String, String> attr : attributes(atomArray, true).entrySet()) {
            String[] values = attr.getValue().trim().split("\\s+");
            for (int i = 0; i < values.length; i++) {
                if (res.size() <= i) {
                    res.add(new HashMap<>());
                }
                res.get(i).put(attr.getKey(), values[i]);
            }
        }
        return res;
    }

    private static Map<String, String> attributes(Element e, boolean array) {
        Map<String, String> res = new HashMap<>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String name = attrs.item(i).getNodeName();
            res.put(array && name.equals("atomID") ? "id" : name, attrs.item(i).getNodeValue());
        }
        return res;
    }

    private static Object value(String dataType, String text) {
        switch (dataType) {
        case "xsd:int":
        case "xsd:integer":
            return Integer.valueOf(text.trim());
        case "xsd:long":
            return Long.valueOf(text.trim());
        case "xsd:double":
            return Double.valueOf(text.trim());
        default:
            return text;
        }
    }

    private static Element child(Element e, String name) {
        List<Element> res = children(e, name);
        return res.isEmpty() ? null : res.get(0);
    }

    private static List<Element> children(Element e, String name) {
        List<Element> res = new ArrayList<>();
        if (e == null) {
            return res;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                res.add((Element) n);
            }
        }
        return res;
    }

    /** One document holding an MDocument for each molecule. */
    static String write(List<Molecule> mols) {
        StringBuilder sb = new StringBuilder();
        // XML 1.1 can hold the control characters of document text as character references
        sb.append("<?xml version=\"1.1\" encoding=\"UTF-8\"?>\n<cml>\n");
        for (Molecule m : mols) {
            sb.append("<MDocument>\n  <MChemicalStruct>\n    <molecule molID=\"m1\"");
            if (m.getName() != null) {
                sb.append(" title=\"").append(escape(m.getName())).append('"');
            }
            sb.append(">\n");
            String[] keys = m.properties().getKeys();
            if (keys.length > 0) {
                sb.append("      <propertyList>\n");
                for (String key : keys) {
                    Object v = m.properties().getObject(key);
                    String type = v instanceof Integer ? "xsd:int" : v instanceof Long ? "xsd:long"
                            : v instanceof Double ? "xsd:double" : "xsd:string";
                    sb.append("        <property dictRef=\"").append(escape(key)).append("\" title=\"").append(escape(key))
                            .append("\">\n          <scalar dataType=\"").append(type).append("\">")
                            .append(escape(v.toString())).append("</scalar>\n        </property>\n");
                }
                sb.append("      </propertyList>\n");
            }
            Map<MolAtom, String> ids = new LinkedHashMap<>();
            Map<MolAtom, Sgroup> placeholders = new HashMap<>();
            for (Sgroup sg : m.getSgroupArray()) {
                if (sg.isContracted()) {
                    placeholders.put(sg.getPlaceholder(), sg);
                }
            }
            writeAtoms(sb, "      ", m.atoms(), ids, placeholders, null);
            writeBonds(sb, "      ", m.bonds(), ids);
            int sgNumber = 0;
            for (MolAtom a : m.atoms()) {
                Sgroup sg = placeholders.get(a);
                if (sg == null) {
                    continue;
                }
                sb.append("      <molecule id=\"sg").append(++sgNumber).append("\" role=\"SuperatomSgroup\" title=\"")
                        .append(escape(sg.getSubscript())).append("\">\n");
                writeAtoms(sb, "        ", sg.getAtoms(), ids, placeholders, sg.getAttachmentAtom());
                List<MolBond> inner = new ArrayList<>();
                for (MolAtom sa : sg.getAtoms()) {
                    for (int i = 0; i < sa.getBondCount(); i++) {
                        if (!inner.contains(sa.getBond(i))) {
                            inner.add(sa.getBond(i));
                        }
                    }
                }
                writeBonds(sb, "        ", inner, ids);
                sb.append("      </molecule>\n");
            }
            sb.append("    </molecule>\n  </MChemicalStruct>\n</MDocument>\n");
        }
        return sb.append("</cml>\n").toString();
    }

    private static void writeAtoms(StringBuilder sb, String indent, List<MolAtom> atoms, Map<MolAtom, String> ids,
            Map<MolAtom, Sgroup> placeholders, MolAtom attachment) {
        sb.append(indent).append("<atomArray>\n");
        int sgNumber = 0;
        for (MolAtom a : atoms) {
            String id = "a" + (ids.size() + 1);
            ids.put(a, id);
            int atno = a.getAtno();
            sb.append(indent).append("  <atom id=\"").append(id).append("\" elementType=\"")
                    .append(atno >= 1 && atno <= 118 ? Elements.ofNumber(atno).symbol() : "R").append('"');
            if (placeholders.containsKey(a)) {
                sb.append(" sgroupRef=\"sg").append(++sgNumber).append('"');
            } else if (atno == MolAtom.RGROUP) {
                sb.append(" rgroupRef=\"").append(a.getRgroup()).append('"');
            }
            if (a.getAliasstr() != null) {
                sb.append(" mrvAlias=\"").append(escape(a.getAliasstr())).append('"');
            }
            if (a.getCharge() != 0) {
                sb.append(" formalCharge=\"").append(a.getCharge()).append('"');
            }
            if (a.getMassno() != 0) {
                sb.append(" isotope=\"").append(a.getMassno()).append('"');
            }
            if (a == attachment) {
                sb.append(" attachmentPoint=\"1\"");
            }
            sb.append(" x2=\"").append(a.getX()).append("\" y2=\"").append(a.getY()).append("\"/>\n");
        }
        sb.append(indent).append("</atomArray>\n");
    }

    private static void writeBonds(StringBuilder sb, String indent, List<MolBond> bonds, Map<MolAtom, String> ids) {
        sb.append(indent).append("<bondArray>\n");
        for (MolBond b : bonds) {
            sb.append(indent).append("  <bond atomRefs2=\"").append(ids.get(b.getAtom1())).append(' ')
                    .append(ids.get(b.getAtom2())).append("\" order=\"")
                    .append(b.getType() == MolBond.AROMATIC ? "A" : String.valueOf(b.getType())).append("\"/>\n");
        }
        sb.append(indent).append("</bondArray>\n");
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '&' || c == '<' || c == '>' || c == '"' || c < 0x20) {
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
