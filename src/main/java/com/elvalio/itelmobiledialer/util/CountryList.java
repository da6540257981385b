package com.elvalio.itelmobiledialer.util;

import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * The countries offered at sign-up, sorted by name: parallel arrays of name, dialling code (digits
 * only, as numbers are stored) and flag drawable, plus the ISO code that the SIM reports.
 */
public class CountryList {

    public static final String[] countryNames = {
            "Afghanistan", "Albania", "Algeria", "American Samoa",
            "Andorra", "Angola", "Anguilla", "Antigua and Barbuda",
            "Argentina", "Armenia", "Aruba", "Australia",
            "Austria", "Azerbaijan", "Bahamas", "Bahrain",
            "Bangladesh", "Barbados", "Belarus", "Belgium",
            "Belize", "Benin", "Bermuda", "Bhutan",
            "Bolivia", "Bosnia and Herzegovina", "Botswana", "Brazil",
            "British Virgin Islands", "Brunei", "Bulgaria", "Burkina Faso",
            "Burundi", "Cambodia", "Cameroon", "Canada",
            "Cape Verde", "Cayman Islands", "Central African Republic", "Chad",
            "Chile", "China", "Colombia", "Comoros",
            "Congo", "Congo, Democratic Republic", "Cook Islands", "Costa Rica",
            "Cote d'Ivoire", "Croatia", "Cuba", "Curacao",
            "Cyprus", "Czech Republic", "Denmark", "Djibouti",
            "Dominica", "Dominican Republic", "Ecuador", "Egypt",
            "El Salvador", "Equatorial Guinea", "Eritrea", "Estonia",
            "Eswatini", "Ethiopia", "Falkland Islands", "Faroe Islands",
            "Fiji", "Finland", "France", "French Guiana",
            "French Polynesia", "Gabon", "Gambia", "Georgia",
            "Germany", "Ghana", "Gibraltar", "Greece",
            "Greenland", "Grenada", "Guadeloupe", "Guam",
            "Guatemala", "Guinea", "Guinea-Bissau", "Guyana",
            "Haiti", "Honduras", "Hong Kong", "Hungary",
            "Iceland", "India", "Indonesia", "Iran",
            "Iraq", "Ireland", "Israel", "Italy",
            "Jamaica", "Japan", "Jordan", "Kazakhstan",
            "Kenya", "Kiribati", "Kosovo", "Kuwait",
            "Kyrgyzstan", "Laos", "Latvia", "Lebanon",
            "Lesotho", "Liberia", "Libya", "Liechtenstein",
            "Lithuania", "Luxembourg", "Macau", "Madagascar",
            "Malawi", "Malaysia", "Maldives", "Mali",
            "Malta", "Marshall Islands", "Martinique", "Mauritania",
            "Mauritius", "Mayotte", "Mexico", "Micronesia",
            "Moldova", "Monaco", "Mongolia", "Montenegro",
            "Montserrat", "Morocco", "Mozambique", "Myanmar",
            "Namibia", "Nauru", "Nepal", "Netherlands",
            "New Caledonia", "New Zealand", "Nicaragua", "Niger",
            "Nigeria", "Niue", "North Korea", "North Macedonia",
            "Northern Mariana Islands", "Norway", "Oman", "Pakistan",
            "Palau", "Palestine", "Panama", "Papua New Guinea",
            "Paraguay", "Peru", "Philippines", "Poland",
            "Portugal", "Puerto Rico", "Qatar", "Reunion",
            "Romania", "Russia", "Rwanda", "Saint Kitts and Nevis",
            "Saint Lucia", "Saint Pierre and Miquelon", "Saint Vincent and the Grenadines", "Samoa",
            "San Marino", "Sao Tome and Principe", "Saudi Arabia", "Senegal",
            "Serbia", "Seychelles", "Sierra Leone", "Singapore",
            "Sint Maarten", "Slovakia", "Slovenia", "Solomon Islands",
            "Somalia", "South Africa", "South Korea", "South Sudan",
            "Spain", "Sri Lanka", "Sudan", "Suriname",
            "Sweden", "Switzerland", "Syria", "Taiwan",
            "Tajikistan", "Tanzania", "Thailand", "Timor-Leste",
            "Togo", "Tokelau", "Tonga", "Trinidad and Tobago",
            "Tunisia", "Turkey", "Turkmenistan", "Turks and Caicos Islands",
            "Tuvalu", "Uganda", "Ukraine", "United Arab Emirates",
            "United Kingdom", "United States", "Uruguay", "US Virgin Islands",
            "Uzbekistan", "Vanuatu", "Vatican City", "Venezuela",
            "Vietnam", "Wallis and Futuna", "Yemen", "Zambia",
            "Zimbabwe"
    };

    public static final String[] countryCodes = {
            "93", "355", "213", "1684", "376", "244", "1264", "1268", "54", "374",
            "297", "61", "43", "994", "1242", "973", "880", "1246", "375", "32",
            "501", "229", "1441", "975", "591", "387", "267", "55", "1284", "673",
            "359", "226", "257", "855", "237", "1", "238", "1345", "236", "235",
            "56", "86", "57", "269", "242", "243", "682", "506", "225", "385",
            "53", "599", "357", "420", "45", "253", "1767", "1809", "593", "20",
            "503", "240", "291", "372", "268", "251", "500", "298", "679", "358",
            "33", "594", "689", "241", "220", "995", "49", "233", "350", "30",
            "299", "1473", "590", "1671", "502", "224", "245", "592", "509", "504",
            "852", "36", "354", "91", "62", "98", "964", "353", "972", "39",
            "1876", "81", "962", "7", "254", "686", "383", "965", "996", "856",
            "371", "961", "266", "231", "218", "423", "370", "352", "853", "261",
            "265", "60", "960", "223", "356", "692", "596", "222", "230", "262",
            "52", "691", "373", "377", "976", "382", "1664", "212", "258", "95",
            "264", "674", "977", "31", "687", "64", "505", "227", "234", "683",
            "850", "389", "1670", "47", "968", "92", "680", "970", "507", "675",
            "595", "51", "63", "48", "351", "1787", "974", "262", "40", "7",
            "250", "1869", "1758", "508", "1784", "685", "378", "239", "966", "221",
            "381", "248", "232", "65", "1721", "421", "386", "677", "252", "27",
            "82", "211", "34", "94", "249", "597", "46", "41", "963", "886",
            "992", "255", "66", "670", "228", "690", "676", "1868", "216", "90",
            "993", "1649", "688", "256", "380", "971", "44", "1", "598", "1340",
            "998", "678", "39", "58", "84", "681", "967", "260", "263"
    };

    public static final int[] countryFlags = {
            R.drawable.flag_af, R.drawable.flag_al, R.drawable.flag_dz, R.drawable.flag_as, R.drawable.flag_ad,
            R.drawable.flag_ao, R.drawable.flag_ai, R.drawable.flag_ag, R.drawable.flag_ar, R.drawable.flag_am,
            R.drawable.flag_aw, R.drawable.flag_au, R.drawable.flag_at, R.drawable.flag_az, R.drawable.flag_bs,
            R.drawable.flag_bh, R.drawable.flag_bd, R.drawable.flag_bb, R.drawable.flag_by, R.drawable.flag_be,
            R.drawable.flag_bz, R.drawable.flag_bj, R.drawable.flag_bm, R.drawable.flag_bt, R.drawable.flag_bo,
            R.drawable.flag_ba, R.drawable.flag_bw, R.drawable.flag_br, R.drawable.flag_vg, R.drawable.flag_bn,
            R.drawable.flag_bg, R.drawable.flag_bf, R.drawable.flag_bi, R.drawable.flag_kh, R.drawable.flag_cm,
            R.drawable.flag_ca, R.drawable.flag_cv, R.drawable.flag_ky, R.drawable.flag_cf, R.drawable.flag_td,
            R.drawable.flag_cl, R.drawable.flag_cn, R.drawable.flag_co, R.drawable.flag_km, R.drawable.flag_cg,
            R.drawable.flag_cd, R.drawable.flag_ck, R.drawable.flag_cr, R.drawable.flag_ci, R.drawable.flag_hr,
            R.drawable.flag_cu, R.drawable.flag_cw, R.drawable.flag_cy, R.drawable.flag_cz, R.drawable.flag_dk,
            R.drawable.flag_dj, R.drawable.flag_dm, R.drawable.flag_do, R.drawable.flag_ec, R.drawable.flag_eg,
            R.drawable.flag_sv, R.drawable.flag_gq, R.drawable.flag_er, R.drawable.flag_ee, R.drawable.flag_sz,
            R.drawable.flag_et, R.drawable.flag_fk, R.drawable.flag_fo, R.drawable.flag_fj, R.drawable.flag_fi,
            R.drawable.flag_fr, R.drawable.flag_gf, R.drawable.flag_pf, R.drawable.flag_ga, R.drawable.flag_gm,
            R.drawable.flag_ge, R.drawable.flag_de, R.drawable.flag_gh, R.drawable.flag_gi, R.drawable.flag_gr,
            R.drawable.flag_gl, R.drawable.flag_gd, R.drawable.flag_gp, R.drawable.flag_gu, R.drawable.flag_gt,
            R.drawable.flag_gn, R.drawable.flag_gw, R.drawable.flag_gy, R.drawable.flag_ht, R.drawable.flag_hn,
            R.drawable.flag_hk, R.drawable.flag_hu, R.drawable.flag_is, R.drawable.flag_in, R.drawable.flag_id,
            R.drawable.flag_ir, R.drawable.flag_iq, R.drawable.flag_ie, R.drawable.flag_il, R.drawable.flag_it,
            R.drawable.flag_jm, R.drawable.flag_jp, R.drawable.flag_jo, R.drawable.flag_kz, R.drawable.flag_ke,
            R.drawable.flag_ki, R.drawable.flag_xk, R.drawable.flag_kw, R.drawable.flag_kg, R.drawable.flag_la,
            R.drawable.flag_lv, R.drawable.flag_lb, R.drawable.flag_ls, R.drawable.flag_lr, R.drawable.flag_ly,
            R.drawable.flag_li, R.drawable.flag_lt, R.drawable.flag_lu, R.drawable.flag_mo, R.drawable.flag_mg,
            R.drawable.flag_mw, R.drawable.flag_my, R.drawable.flag_mv, R.drawable.flag_ml, R.drawable.flag_mt,
            R.drawable.flag_mh, R.drawable.flag_mq, R.drawable.flag_mr, R.drawable.flag_mu, R.drawable.flag_yt,
            R.drawable.flag_mx, R.drawable.flag_fm, R.drawable.flag_md, R.drawable.flag_mc, R.drawable.flag_mn,
            R.drawable.flag_me, R.drawable.flag_ms, R.drawable.flag_ma, R.drawable.flag_mz, R.drawable.flag_mm,
            R.drawable.flag_na, R.drawable.flag_nr, R.drawable.flag_np, R.drawable.flag_nl, R.drawable.flag_nc,
            R.drawable.flag_nz, R.drawable.flag_ni, R.drawable.flag_ne, R.drawable.flag_ng, R.drawable.flag_nu,
            R.drawable.flag_kp, R.drawable.flag_mk, R.drawable.flag_mp, R.drawable.flag_no, R.drawable.flag_om,
            R.drawable.flag_pk, R.drawable.flag_pw, R.drawable.flag_ps, R.drawable.flag_pa, R.drawable.flag_pg,
            R.drawable.flag_py, R.drawable.flag_pe, R.drawable.flag_ph, R.drawable.flag_pl, R.drawable.flag_pt,
            R.drawable.flag_pr, R.drawable.flag_qa, R.drawable.flag_re, R.drawable.flag_ro, R.drawable.flag_ru,
            R.drawable.flag_rw, R.drawable.flag_kn, R.drawable.flag_lc, R.drawable.flag_pm, R.drawable.flag_vc,
            R.drawable.flag_ws, R.drawable.flag_sm, R.drawable.flag_st, R.drawable.flag_sa, R.drawable.flag_sn,
            R.drawable.flag_rs, R.drawable.flag_sc, R.drawable.flag_sl, R.drawable.flag_sg, R.drawable.flag_sx,
            R.drawable.flag_sk, R.drawable.flag_si, R.drawable.flag_sb, R.drawable.flag_so, R.drawable.flag_za,
            R.drawable.flag_kr, R.drawable.flag_ss, R.drawable.flag_es, R.drawable.flag_lk, R.drawable.flag_sd,
            R.drawable.flag_sr, R.drawable.flag_se, R.drawable.flag_ch, R.drawable.flag_sy, R.drawable.flag_tw,
            R.drawable.flag_tj, R.drawable.flag_tz, R.drawable.flag_th, R.drawable.flag_tl, R.drawable.flag_tg,
            R.drawable.flag_tk, R.drawable.flag_to, R.drawable.flag_tt, R.drawable.flag_tn, R.drawable.flag_tr,
            R.drawable.flag_tm, R.drawable.flag_tc, R.drawable.flag_tv, R.drawable.flag_ug, R.drawable.flag_ua,
            R.drawable.flag_ae, R.drawable.flag_gb, R.drawable.flag_us, R.drawable.flag_uy, R.drawable.flag_vi,
            R.drawable.flag_uz, R.drawable.flag_vu, R.drawable.flag_va, R.drawable.flag_ve, R.drawable.flag_vn,
            R.drawable.flag_wf, R.drawable.flag_ye, R.drawable.flag_zm, R.drawable.flag_zw
    };

    private static final String[] countryIsoCodes = {
            "af", "al", "dz", "as", "ad", "ao", "ai", "ag", "ar", "am", "aw", "au",
            "at", "az", "bs", "bh", "bd", "bb", "by", "be", "bz", "bj", "bm", "bt",
            "bo", "ba", "bw", "br", "vg", "bn", "bg", "bf", "bi", "kh", "cm", "ca",
            "cv", "ky", "cf", "td", "cl", "cn", "co", "km", "cg", "cd", "ck", "cr",
            "ci", "hr", "cu", "cw", "cy", "cz", "dk", "dj", "dm", "do", "ec", "eg",
            "sv", "gq", "er", "ee", "sz", "et", "fk", "fo", "fj", "fi", "fr", "gf",
            "pf", "ga", "gm", "ge", "de", "gh", "gi", "gr", "gl", "gd", "gp", "gu",
            "gt", "gn", "gw", "gy", "ht", "hn", "hk", "hu", "is", "in", "id", "ir",
            "iq", "ie", "il", "it", "jm", "jp", "jo", "kz", "ke", "ki", "xk", "kw",
            "kg", "la", "lv", "lb", "ls", "lr", "ly", "li", "lt", "lu", "mo", "mg",
            "mw", "my", "mv", "ml", "mt", "mh", "mq", "mr", "mu", "yt", "mx", "fm",
            "md", "mc", "mn", "me", "ms", "ma", "mz", "mm", "na", "nr", "np", "nl",
            "nc", "nz", "ni", "ne", "ng", "nu", "kp", "mk", "mp", "no", "om", "pk",
            "pw", "ps", "pa", "pg", "py", "pe", "ph", "pl", "pt", "pr", "qa", "re",
            "ro", "ru", "rw", "kn", "lc", "pm", "vc", "ws", "sm", "st", "sa", "sn",
            "rs", "sc", "sl", "sg", "sx", "sk", "si", "sb", "so", "za", "kr", "ss",
            "es", "lk", "sd", "sr", "se", "ch", "sy", "tw", "tj", "tz", "th", "tl",
            "tg", "tk", "to", "tt", "tn", "tr", "tm", "tc", "tv", "ug", "ua", "ae",
            "gb", "us", "uy", "vi", "uz", "vu", "va", "ve", "vn", "wf", "ye", "zm",
            "zw"
    };

    /**
     * Position of the country with this ISO code (as TelephonyManager.getSimCountryIso gives it), or
     * -1.
     */
    public static int getCountryIndex(String iso) {
        for (int i = 0; i < countryIsoCodes.length; i++) {
            if (countryIsoCodes[i].equalsIgnoreCase(iso)) {
                return i;
            }
        }
        return -1;
    }
}
