/* Stand-in for the toolkit's RxnMolecule: a reaction; the d2s import only tells it apart. */
package beldetia.struc;

public class RxnMolecule extends RgMolecule {
}
