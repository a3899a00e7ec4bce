/*
 * Keeps a time-ordered heart-rate series: add() drops values outside 1–255 and timestamps that do
 * not increase, prunes points more than three minutes older than the new one, and caps the list at
 * 240. points() returns a new list holding the same point maps.
 */
package com.galvovan.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Serie de pulso limitada a los últimos tres minutos y a 240 puntos. */
public final class PulseSeries {
    private final List<Map<String,Long>> samples=new ArrayList<>();

    public void add(long at,int bpm){
        if(bpm<=0||bpm>255)return;
        if(!samples.isEmpty()&&at<=samples.get(samples.size()-1).get("at"))return;
        samples.removeIf(point->point.get("at")<at-180_000L);
        LinkedHashMap<String,Long>point=new LinkedHashMap<>();
        point.put("at",at);point.put("bpm",(long)bpm);samples.add(point);
        while(samples.size()>240)samples.remove(0);
    }
    public List<Map<String,Long>> points(){return new ArrayList<>(samples);}
}
