/*
 * Builds 16-byte commands for the X3 and V8 wearables and decodes their notification frames into a
 * Decoded result of kind, mode, quality, fields and per-record maps. decode() dispatches on the
 * first byte. A failed length, BCD, date or range check, or an out-of-bounds read, is caught
 * inside decode() and turns the result into an invalid "malformed" one whose only field is the
 * error reason. History frames are split into fixed-size records that keep their raw hex for
 * Envelope's fingerprints, and a trailing (opcode, 0xff) pair marks the end of a transfer.
 */
package com.galvovan.core;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Protocol {
    public static final String VERSION = "joint-x3-v8/0.2.0";
    /**
     * Full 128-bit forms of 16-bit GATT ids; CCCD is the standard Client Characteristic
     * Configuration descriptor that is written to enable notifications.
     */
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public enum Model { X3, V8 }
    public enum Action { BATTERY, ADDRESS, VERSION, TIME, HEART_START, OXYGEN_START, MEASUREMENT_STOP, HISTORY_HEART, HISTORY_TEMP, HISTORY_ACTIVITY, HISTORY_SLEEP }

    public static byte[] liveUpload(boolean enabled){
        // Uses the same checksum rule as command(): byte 15 is the wrapping byte sum of bytes
        // 0–14, so enabled gives 9+1 = 10.
        byte[]d=new byte[16];d[0]=9;d[1]=(byte)(enabled?1:0);for(int i=0;i<15;i++)d[15]+=d[i];return d;
    }
    /**
     * The default duration is 60 seconds, taken from MeasurementStatus.DURATION_MS.
     */
    public static byte[] command(Action action,int measurementType,boolean continuation){return command(action,measurementType,continuation,(int)(MeasurementStatus.DURATION_MS/1000));}
    public static byte[] command(Action action,int measurementType,boolean continuation,int durationSeconds){
        if(durationSeconds<1||durationSeconds>600)throw new IllegalArgumentException("Invalid duration");
        byte[]d=new byte[16];switch(action){case BATTERY:d[0]=0x13;break;case ADDRESS:d[0]=0x22;break;case VERSION:d[0]=0x27;break;case TIME:d[0]=0x41;break;
        // Start and stop share opcode 0x28: byte 1 is the type (for stop, measurementType, which
        // must be 2 or 3), byte 2 is 1 to start or 0 to stop, and bytes 4–5 hold the duration
        // little-endian, so 300 s gives 0x2C then 0x01.
        case HEART_START,OXYGEN_START,MEASUREMENT_STOP:d[0]=0x28;d[1]=(byte)(action==Action.HEART_START?2:action==Action.OXYGEN_START?3:measurementType);if(d[1]!=2&&d[1]!=3)throw new IllegalArgumentException("Unsupported measurement");d[2]=(byte)(action==Action.MEASUREMENT_STOP?0:1);d[4]=(byte)(durationSeconds&255);d[5]=(byte)(durationSeconds>>8);break;
        case HISTORY_HEART:d[0]=0x54;d[1]=(byte)(continuation?2:0);break;case HISTORY_TEMP:d[0]=0x62;d[1]=(byte)(continuation?2:0);break;
        case HISTORY_ACTIVITY:d[0]=0x51;d[1]=(byte)(continuation?2:0);break;case HISTORY_SLEEP:d[0]=0x53;d[1]=(byte)(continuation?2:0);break;}
        // Byte 15: suma de control de los 15 bytes anteriores.
        for(int i=0;i<15;i++)d[15]+=d[i];return d;
    }
    /**
     * Matches exactly what command() builds for 0x28: 16 bytes, type 2 or 3, flag 0 or 1, a
     * duration of 1–600, zero padding and a matching checksum; decode() uses it to tell an echoed
     * command from a reading.
     */
    public static boolean measurementCommand(byte[] d){if(d.length!=16||u(d[0])!=0x28||(u(d[1])!=2&&u(d[1])!=3)||u(d[2])>1)return false;int seconds=u(d[4])+(u(d[5])<<8);if(seconds<1||seconds>600||d[3]!=0)return false;for(int i=6;i<15;i++)if(d[i]!=0)return false;int s=0;for(int i=0;i<15;i++)s+=u(d[i]);return (s&255)==u(d[15]);}

    /**
     * With the defaults, an unrecognised opcode comes back valid as "vendor_unknown" with no
     * fields; end becomes true only when a history terminator is seen.
     */
    public static final class Decoded {
        public String kind="vendor_unknown", quality="unverified", mode="unknown";
        public final Map<String,Object> fields=new LinkedHashMap<>();
        public final List<Map<String,Object>> records=new ArrayList<>();
        public boolean end,valid=true;
    }
    public static Decoded decode(Model model,byte[]d,int requestedMeasurement){
        Decoded out=new Decoded();try{
            require(d!=null&&d.length>0&&d.length<=512,"invalid_length");int op=u(d[0]);
            switch(op){
                // The fields are stored before the range check, but a failed check clears them in
                // the catch.
                case 0x13->{require(d.length>=3,"short_battery");out.kind="device_battery";out.fields.put("battery_percent",u(d[1]));out.fields.put("charging_vendor",u(d[2]));require(u(d[1])<=100,"invalid_battery");}
                case 0x41->{require(d.length>=7,"short_time");out.kind="device_clock";out.fields.put("device_time_raw",time(d,1));out.fields.put("clock_quality","timezone_unknown");}
                case 0x22->{require(d.length>=7,"short_address");out.kind="device_identity";out.fields.put("address_vendor",hex(Arrays.copyOfRange(d,1,7)));}
                case 0x27->{require(d.length>=5,"short_version");out.kind="device_version";out.fields.put("firmware",String.format(Locale.ROOT,"%X.%X.%X.%X",u(d[1]),u(d[2]),u(d[3]),u(d[4])));}
                // Echoed commands are relabelled. Otherwise, heart_rate_bpm or spo2_percent is
                // added only when the response type matches the measurement the caller requested,
                // and raw bytes 2–7 are always kept.
                case 0x28->{require(d.length>=8,"short_manual");out.kind="measurement_response";out.mode="manual";out.fields.put("response_type",u(d[1]));
                        if(measurementCommand(d)){out.kind="measurement_command_echo";}
                        else{if(u(d[1])==0x02&&u(d[2])!=0&&requestedMeasurement==2)out.fields.put("heart_rate_bpm",u(d[2]));
                            if(u(d[1])==0x03&&u(d[3])!=0&&u(d[3])<=100&&requestedMeasurement==3)out.fields.put("spo2_percent",u(d[3]));
                            out.fields.put("vendor_values_2_to_7",values(d,2,8));}}
                // V8 only: a 16-byte frame is taken as the echo of liveUpload(), and longer frames
                // must be 25–64 bytes. Frames from X3 stay "vendor_unknown".
                case 0x09->{if(model==Model.V8){
                        if(d.length==16){out.kind="live_upload_control";} else {
                        // The mode is "manual" whenever a measurement was requested, and named
                        // readings are added only for that requested type.
                        require(d.length>=25&&d.length<=64,"invalid_live_activity_length");out.kind="realtime_activity";out.mode=requestedMeasurement==2||requestedMeasurement==3?"manual":"live";
                        out.fields.put("vendor_heart_rate",u(d[21]));out.fields.put("vendor_spo2",u(d[24]));if(requestedMeasurement==2||requestedMeasurement==3)out.fields.put("requested_measurement_type",requestedMeasurement);
                        if(requestedMeasurement==2&&u(d[21])>0)out.fields.put("heart_rate_bpm",u(d[21]));if(requestedMeasurement==3&&u(d[24])>0&&u(d[24])<=100)out.fields.put("spo2_percent",u(d[24]));}
                    }}
                // Three-byte little-endian samples follow a two-byte header, so a 20-byte frame
                // gives (20-2)/3 = 6 samples; V8 frames of 16 bytes or fewer stay unknown.
                case 0x07->{if(model==Model.V8&&d.length>16){require((d.length-2)%3==0,"partial_waveform");out.kind="vendor_waveform";out.mode="live";out.fields.put("packet_id",u(d[1]));
                        ArrayList<Long>s=new ArrayList<>();for(int i=2;i<d.length;i+=3)s.add((long)u(d[i])|((long)u(d[i+1])<<8)|((long)u(d[i+2])<<16));out.fields.put("samples",s);out.fields.put("signal_type","unknown_ecg_or_ppg");}}
                // Groups of eight bytes follow a two-byte header, and a four-byte little-endian
                // value is read at offset 6 of each, so a 26-byte frame gives 3 samples.
                case 0x11->{if(model==Model.X3&&d.length>16){require((d.length-2)%8==0,"partial_waveform");out.kind="vendor_waveform";out.mode="live";
                        ArrayList<Long>s=new ArrayList<>();for(int i=6;i<d.length;i+=8)s.add((long)u(d[i])|((long)u(d[i+1])<<8)|((long)u(d[i+2])<<16)|((long)u(d[i+3])<<24));out.fields.put("samples",s);out.fields.put("signal_type","vendor_ppg");}}
                // The arrow cases never fall through, so 0x51 and 0x53 from X3 stay unknown, while
                // 0x54 and 0x62 decode for both models.
                case 0x51,0x53->{if(model==Model.V8)wellnessHistory(d,out);} case 0x54,0x62->history(model,d,out); default->{}
            }
        }catch(IllegalArgumentException|IndexOutOfBoundsException e){out.valid=false;out.quality="malformed";out.fields.clear();out.records.clear();out.fields.put("error",e.getMessage()==null?"invalid_frame":e.getMessage());}
        return out;
    }
    /**
     * Heart records are 24 bytes; temperature records are 11 bytes on V8 and 15 on X3.
     */
    private static void history(Model model,byte[]d,Decoded out){int op=u(d[0]);int step=op==0x54?24:(model==Model.V8?11:15);out.kind=op==0x54?"history_heart":"history_temperature";out.mode="history";
        // The terminator is stripped only when the rest is a whole number of records: 24 V8
        // temperature bytes give two records plus the end. A lone (op, 0xff) frame gives end with
        // no records.
        int len=d.length;if(len>=2&&u(d[len-2])==op&&u(d[len-1])==0xff&&(len-2)%step==0){out.end=true;len-=2;}
        require(len%step==0,"partial_history_record");
        // Each record is the opcode, a little-endian sequence in bytes 1–2 and six BCD time bytes
        // at 3–8.
        for(int p=0;p<len;p+=step){require(u(d[p])==op,"mixed_history_opcode");LinkedHashMap<String,Object>r=new LinkedHashMap<>();r.put("device_time_raw",time(d,p+3));r.put("clock_quality","timezone_unknown");r.put("vendor_sequence",u(d[p+1])|(u(d[p+2])<<8));
            // Heart records keep bytes 9–23 as 15 samples. V8 temperature is a little-endian value
            // divided by 10, so 0x6D 0x01 gives 365, or 36.5. X3 reads three such pairs.
            if(op==0x54)r.put("heart_rate_samples_bpm",values(d,p+9,p+24));else if(model==Model.V8)r.put("temperature_vendor_celsius",((u(d[p+9])|(u(d[p+10])<<8))/10.0));
            else{ArrayList<Double>v=new ArrayList<>();for(int i=9;i<15;i+=2)v.add(((u(d[p+i])|(u(d[p+i+1])<<8))/10.0));r.put("ntc_vendor_celsius",v);}r.put("record_bytes_hex",hex(Arrays.copyOfRange(d,p,p+step)));out.records.add(r);}}

    private static void wellnessHistory(byte[]d,Decoded out){
        int op=u(d[0]),len=d.length;out.kind=op==0x51?"history_activity":"history_sleep";out.mode="history";
        // Sólo se acepta el terminador (op, 0xff) si el resto encaja con un tamaño de registro conocido.
        boolean terminator=op==0x51?(len-2)%26==0||(len-2)%27==0:len-2==130||(len-2)%34==0;
        if(len>=2&&terminator&&u(d[len-2])==op&&u(d[len-1])==0xff){out.end=true;len-=2;}
        if(len==0){require(out.end,"missing_history_end");return;}
        // Activity records are 26 or 27 bytes, with 26 preferred; 54 bytes is not a multiple of
        // 26, so it gives two 27-byte records. Sleep is one 130-byte record at 1-minute units or
        // 34-byte records at 5 minutes.
        int step=op==0x51?(len%26==0?26:27):(len==130?130:34);
        require(len%step==0,"partial_wellness_record");
        for(int p=0;p<len;p+=step){require(u(d[p])==op,"mixed_history_opcode");LinkedHashMap<String,Object>r=new LinkedHashMap<>();
            // The date is three BCD bytes with the year offset by 2000, followed by four unsigned
            // counters; distance and calories are divided by 100.
            if(op==0x51){try{r.put("date_local",LocalDate.of(2000+bcd(d[p+2]),bcd(d[p+3]),bcd(d[p+4])).toString());}catch(DateTimeException e){throw new IllegalArgumentException("invalid_activity_date");}r.put("steps",unsigned32(d,p+5));r.put("exercise_minutes",unsigned32(d,p+9));r.put("distance_km",unsigned32(d,p+13)/100.0);r.put("calories_kcal",unsigned32(d,p+17)/100.0);}
            else{r.put("start_local",time(d,p+3));int n=u(d[p+9]);require(n>0&&n<=step-10,"invalid_sleep_count");r.put("unit_minutes",step==130?1:5);r.put("sleep_values",values(d,p+10,p+10+n));}
            r.put("clock_quality","timezone_unknown");r.put("record_bytes_hex",hex(Arrays.copyOfRange(d,p,p+step)));out.records.add(r);}
    }
    /**
     * Returns a long so that values at or above 2^31 stay positive.
     */
    private static long unsigned32(byte[]d,int p){return u(d[p])|((long)u(d[p+1])<<8)|((long)u(d[p+2])<<16)|((long)u(d[p+3])<<24);}
    private static List<Integer> values(byte[]d,int start,int end){ArrayList<Integer>v=new ArrayList<>();for(int i=start;i<end;i++)v.add(u(d[i]));return v;}
    /**
     * Reads six BCD bytes as year since 2000, month, day, hour, minute and second; impossible
     * values such as month 13 become invalid_device_time.
     */
    private static String time(byte[] d,int p){try{return LocalDateTime.of(2000+bcd(d[p]),bcd(d[p+1]),bcd(d[p+2]),bcd(d[p+3]),bcd(d[p+4]),bcd(d[p+5])).toString();}catch(DateTimeException e){throw new IllegalArgumentException("invalid_device_time");}}
    /**
     * 0x59 decodes to 59; a nibble above 9 is rejected as invalid_bcd.
     */
    private static int bcd(byte b){int v=u(b);require((v&15)<=9&&(v>>4)<=9,"invalid_bcd");return ((v>>4)*10)+(v&15);}
    private static void require(boolean ok,String reason){if(!ok)throw new IllegalArgumentException(reason);}
    public static int u(byte b){return b&255;}
    /**
     * Two lowercase hex digits per byte, so an empty array gives an empty string.
     */
    public static String hex(byte[]d){StringBuilder s=new StringBuilder();for(byte b:d)s.append(String.format(Locale.ROOT,"%02x",u(b)));return s.toString();}
}
