/*
 * Kinds of token a Gson JsonReader can report while streaming JSON.
 */
package me.quanodex.nexaCMD.lib.gson.stream;

public enum JsonToken {


    BEGIN_ARRAY,


    END_ARRAY,


    BEGIN_OBJECT,


    END_OBJECT,


    NAME,


    STRING,


    NUMBER,


    BOOLEAN,


    NULL,

    END_DOCUMENT
}
