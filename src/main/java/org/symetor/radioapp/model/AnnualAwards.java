package org.symetor.radioapp.model;

/**
 * The annual awards of the station; PlayerActivity keeps a field of this type.
 */
public class AnnualAwards {
}
