package com.zalnetor.commons.basic.util;

/**
 * Case and suffix matter: LEN_chG/LEN_chR and LEN_lnG/LEN_lnR are separate units.
 */
public enum Length {
    LEN_A,
    LEN_cb,
    LEN_chG,
    LEN_chR,
    LEN_cm,
    LEN_dam,
    LEN_dm,
    LEN_fm,
    LEN_ft,
    LEN_fur,
    LEN_hand,
    LEN_in,
    LEN_km,
    LEN_league,
    LEN_lnG,
    LEN_lnR,
    LEN_m,
    LEN_mi,
    LEN_mil,
    LEN_mm,
    LEN_nmi,
    LEN_pica,
    LEN_point,
    LEN_rd,
    LEN_u,
    LEN_yd;
}
