/*
 * Inclusive upper magnitude bound of each of the eight segments, scanned in order by ALawEncoder.
 */
package com.elvalio.itelmobiledialer.media;

final class ALawTables {

    final static short segmentEnds[] = {0xFF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF};
}
