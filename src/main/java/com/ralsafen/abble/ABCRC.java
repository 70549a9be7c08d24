package com.ralsafen.abble;

import com.github.snksoft.crc.CRC;

/**
 * Parameterised CRC engine, taken from com.github.snksoft:crc. ABCRC.Parameters is the inherited
 * CRC.Parameters (width, polynomial, init, reflectIn, reflectOut, finalXor).
 */
public class ABCRC extends CRC {
  public ABCRC(Parameters parameters) {
    super(parameters);
  }
}
