/*
 * An ArrayList of SharingCoupon under its own name, with no members of its own.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

public class SharingList extends ArrayList<SharingCoupon> {
}
