package com.elvalio.itelmobiledialer.util;

public class Emoticon {

    public String code;
    public int drawableId;
    public int id;



    public Emoticon() {
    }

    /**
     * name is not stored.
     */
    public Emoticon(String name, String code, int drawableId, int id) {
        this.code = code;
        this.drawableId = drawableId;
        this.id = id;
    }
}
