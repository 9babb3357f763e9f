/*
 * Part of the MolImporter stand-in: reads ChemDraw's binary CDX format, after its published
 * description. A header ("VjCD0100", 04 03 02 01, reserved zero bytes), then objects (a tag
 * with the high bit set, a 4-byte id, properties and nested objects, ended by a zero tag); a
 * property is a tag, a 2-byte length (0xFFFF: a 4-byte length follows) and its data, all
 * little-endian. The fragments of the document make one molecule: nodes (2D position,
 * element, charge, isotope) and bonds (begin, end, order); a nickname node holding a fragment
 * is replaced by that fragment, joined where its external connection point was; other label
 * nodes become R-group atoms with their text as alias.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CdxReader {
    private static final int MIN_HEADER_LENGTH = 12;
    private static final int OBJ_FRAGMENT = 0x8003;
    private static final int OBJ_NODE = 0x8004;
    private static final int OBJ_BOND = 0x8005;
    private static final int OBJ_TEXT = 0x8006;
    private static final int PROP_2D_POSITION = 0x0200;
    private static final int PROP_NODE_TYPE = 0x0400;
    private static final int PROP_NODE_ELEMENT = 0x0402;
    private static final int PROP_ATOM_ISOTOPE = 0x0420;
    private static final int PROP_ATOM_CHARGE = 0x0421;
    private static final int PROP_BOND_ORDER = 0x0600;
    private static final int PROP_BOND_BEGIN = 0x0604;
    private static final int PROP_BOND_END = 0x0605;
    private static final int PROP_TEXT = 0x0700;
    private static final int NODE_ELEMENT = 1;
    private static final int NODE_EXTERNAL_CONNECTION_POINT = 12;
    /** coordinates are in 1/65536 points, y downwards; ChemDraw's 14.4 pt bonds become 1.54 long */
    private static final double SCALE = 1.54 / 14.4 / 65536;

    private static class CdxObject {
        final int tag;
        final int id;
        final Map<Integer, ByteBuffer> properties = new HashMap<>();
        final List<CdxObject> children = new ArrayList<>();

        CdxObject(int tag, int id) {
            this.tag = tag;
            this.id = id;
        }

        int intProperty(int tag, int defaultValue) {
            ByteBuffer b = properties.get(tag);
            if (b == null) {
                return defaultValue;
            }
            return b.limit() == 1 ? b.get(0) : b.limit() == 2 ? b.getShort(0) : b.getInt(0);
        }
    }

    private final Molecule m = new Molecule();
    private final Map<Integer, MolAtom> atoms = new HashMap<>();
    /** a nickname node's id to the id of the atom of its fragment taking its bonds */
    private final Map<Integer, Integer> replaced = new HashMap<>();
    private final List<CdxObject> bonds = new ArrayList<>();

    static Molecule read(byte[] content) throws MolFormatException {
        ByteBuffer buf = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
        if (content.length < MIN_HEADER_LENGTH || !new String(content, 0, 4, StandardCharsets.US_ASCII).equals("VjCD")) {
            throw new MolFormatException("Not a CDX document");
        }
        // the reserved bytes end where the document object's tag (0x8000) begins
        int start = MIN_HEADER_LENGTH;
        while (start + 1 < content.length && content[start] == 0 && content[start + 1] == 0) {
            start++;
        }
        buf.position(start);
        CdxReader reader = new CdxReader();
        try {
            int tag = buf.getShort() & 0xFFFF;
            reader.collect(readObject(buf, tag));
        } catch (BufferUnderflowException e) {
            throw new MolFormatException("Truncated CDX document", e);
        }
        for (CdxObject b : reader.bonds) {
            MolAtom a1 = reader.atom(b.intProperty(PROP_BOND_BEGIN, 0));
            MolAtom a2 = reader.atom(b.intProperty(PROP_BOND_END, 0));
            if (a1 != null && a2 != null) {
                int order = b.intProperty(PROP_BOND_ORDER, 1);
                reader.m.add(new MolBond(a1, a2, order == 2 ? 2 : order == 4 ? 3 : order == 0x80 ? MolBond.AROMATIC : 1));
            }
        }
        return reader.m;
    }

    private static CdxObject readObject(ByteBuffer buf, int tag) {
        CdxObject o = new CdxObject(tag, buf.getInt());
        for (int t = buf.getShort() & 0xFFFF; t != 0; t = buf.getShort() & 0xFFFF) {
            if ((t & 0x8000) != 0) {
                o.children.add(readObject(buf, t));
            } else {
                int length = buf.getShort() & 0xFFFF;
                if (length == 0xFFFF) {
                    length = buf.getInt();
                }
                ByteBuffer data = buf.slice().order(ByteOrder.LITTLE_ENDIAN);
                data.limit(length);
                buf.position(buf.position() + length);
                o.properties.put(t, data);
            }
        }
        return o;
    }

    private MolAtom atom(int id) {
        return atoms.get(replaced.getOrDefault(id, id));
    }

    /** Adds the nodes of the fragments in the object, and keeps their bonds for later. */
    private void collect(CdxObject o) {
        if (o.tag == OBJ_BOND) {
            bonds.add(o);
            return;
        }
        if (o.tag != OBJ_NODE) {
            for (CdxObject c : o.children) {
                collect(c);
            }
            return;
        }
        int type = o.intProperty(PROP_NODE_TYPE, NODE_ELEMENT);
        for (CdxObject fragment : o.children) {
            if (fragment.tag == OBJ_FRAGMENT) {
                collect(fragment);
                replaced.put(o.id, connectedAtom(fragment));
                return;
            }
        }
        if (type == NODE_EXTERNAL_CONNECTION_POINT) {
            return;
        }
        MolAtom a = type == NODE_ELEMENT || type == 0 ? new MolAtom(o.intProperty(PROP_NODE_ELEMENT, 6)) : CdkBridge.pseudoAtom(label(o));
        a.setCharge(o.intProperty(PROP_ATOM_CHARGE, 0));
        a.setMassno(o.intProperty(PROP_ATOM_ISOTOPE, 0));
        ByteBuffer position = o.properties.get(PROP_2D_POSITION);
        if (position != null) {
            a.setXYZ(position.getInt(4) * SCALE, -position.getInt(0) * SCALE, 0);
        }
        atoms.put(o.id, a);
        m.add(a);
    }

    /** The id of the fragment's atom bonded to its external connection point, else of its first atom. */
    private static int connectedAtom(CdxObject fragment) {
        Integer first = null;
        for (CdxObject node : fragment.children) {
            if (node.tag == OBJ_NODE && node.intProperty(PROP_NODE_TYPE, NODE_ELEMENT) == NODE_EXTERNAL_CONNECTION_POINT) {
                for (CdxObject b : fragment.children) {
                    int begin = b.intProperty(PROP_BOND_BEGIN, 0);
                    int end = b.intProperty(PROP_BOND_END, 0);
                    if (b.tag == OBJ_BOND && (begin == node.id || end == node.id)) {
                        return begin == node.id ? end : begin;
                    }
                }
            } else if (node.tag == OBJ_NODE && first == null) {
                first = node.id;
            }
        }
        return first == null ? 0 : first;
    }

    /** The text of the node's label: the characters after the style runs of its text object. */
    private static String label(CdxObject node) {
        for (CdxObject t : node.children) {
            ByteBuffer text = t.properties.get(PROP_TEXT);
            if (t.tag == OBJ_TEXT && text != null) {
                int start = 2 + 10 * (text.getShort(0) & 0xFFFF);
                byte[] chars = new byte[text.limit() - start];
                text.position(start);
                text.get(chars);
                return new String(chars, StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
