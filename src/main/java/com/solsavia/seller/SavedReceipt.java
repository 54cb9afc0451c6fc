package com.solsavia.seller;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SavedReceipt {
    static final int COLUMNS = 32;

    static String currencyLabel(JSONObject r) throws JSONException {
        String c=r.getString("currency"), l=r.optString("currencyLabel", c);
        String base=c.equals("HTG")?"G":c.equals("CAD")?"CA$":c.equals("DOP")?"RD$":c.equals("MXN")?"MX$":c;
        return l.isEmpty()?"":(!l.equals(base)&&(!c.equals("USD")||!l.equals("$")&&!l.equals("US$"))?c:l);
    }
    static String label(JSONObject r,String ht,String en,String es){String l=r.optString("receiptLanguage","en");return "ht".equals(l)?ht:"es".equals(l)?es:en;}

    static String money(String minor, int decimals) {
        if (!minor.matches("[0-9]{1,30}")||decimals<0||decimals>6) throw new IllegalArgumentException();
        String digits=new BigInteger(minor).toString();
        if (decimals==0) return digits;
        while (digits.length()<=decimals) digits="0"+digits;
        return digits.substring(0,digits.length()-decimals)+"."+digits.substring(digits.length()-decimals);
    }

    private static String clean(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}","").replaceAll("[^ -~]","?");
    }
    static void line(StringBuilder sb,String raw){String s=clean(raw);for(int i=0;i<s.length();i+=COLUMNS)sb.append(s,i,Math.min(s.length(),i+COLUMNS)).append('\n');}

    static String text(JSONObject r) throws Exception { return text(r,true); }
    static String text(JSONObject r,boolean forceCopy) throws Exception {
        int d=r.getInt("decimals");StringBuilder sb=new StringBuilder();line(sb,"** "+(forceCopy?label(r,"KOPI","COPY","COPIA"):label(r,"ORIJINAL","ORIGINAL","ORIGINAL"))+" **");
        if(r.optBoolean("showCompanyName",true))line(sb,r.getString("title"));for(String x:r.optString("receiptHeader","").split("\\R"))line(sb,x);
        if(!r.optBoolean("showCompanyName",true)&&r.getString("title").startsWith("TEST - NO CASH VALUE"))line(sb,label(r,"TES - SAN VALE LAJAN","TEST - NO CASH VALUE","PRUEBA - SIN VALOR MONETARIO"));
        line(sb,"Ticket Number");line(sb,r.getString("ticketNumber"));JSONArray sections=r.getJSONArray("sections");BigInteger validationTotal=BigInteger.ZERO;
        if(sections.length()<1||sections.length()>10)throw new IllegalArgumentException();
        for(int p=0;p<sections.length();p++){JSONObject section=sections.getJSONObject(p);if(!"VALIDATED".equals(section.getString("status")))throw new SellerApiClient.ApiException("TICKET_NOT_PRINTABLE");
            String at=section.getString("validatedAt");if(!at.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z"))throw new IllegalArgumentException();SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);formatter.setTimeZone(TimeZone.getTimeZone("UTC"));formatter.setLenient(false);SimpleDateFormat nyt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);nyt.setTimeZone(TimeZone.getTimeZone("America/New_York"));if(p==0){line(sb,nyt.format(formatter.parse(at)));line(sb,"America/New_York");}line(sb,"--------------------------------");
            String drawTitle=section.getString("draw");boolean txDraw=drawTitle.matches("(?i)^Texas\\b.*");line(sb,txDraw?drawTitle:drawTitle.replaceAll("(?i)\\b(Midday|Morning)\\b","AM").replaceAll("(?i)\\bEvening\\b","PM").replaceAll("(?i)\\bNight\\b(?!\\s+PM)","Night PM"));
            String drawTime=drawTime(section.optString("scheduledDrawTime",""));line(sb,(drawTime.isEmpty()?"":drawTime+" ")+"("+money(section.getString("total"),d)+" "+currencyLabel(r)+")");line(sb,"--------------------------------");JSONArray e=section.getJSONArray("entries");
            BigInteger entryTotal=BigInteger.ZERO;if(e.length()<1||e.length()>1000)throw new IllegalArgumentException();
            LinkedHashMap<String,List<String[]>> tables=new LinkedHashMap<>();
            for(int i=0;i<e.length();i++){JSONObject o=e.getJSONObject(i);String gameCode=o.getString("game"),choice=o.getString("option"),bet=o.getString("selection");if("MARRIAGE".equals(gameCode))bet=bet.replace('x','-').replace('X','-').replace('\u00d7','-');if("LOTTO3".equals(gameCode)||"LOTTO4".equals(gameCode))bet+=choice.contains("COMBO")?"B":"S";String stake=money(o.getString("stakeMinor"),d);if(("LOTTO4".equals(gameCode)||"LOTTO5".equals(gameCode))&&!choice.equals("STRAIGHT")&&!choice.equals("COMBO"))bet+=" ["+choice.replace("COMBO","BOX")+"]";JSONArray positions=o.optJSONArray("positions");if("BORLETTE".equals(gameCode)&&positions!=null&&positions.length()>0&&positions.length()<3){List<String> labels=new ArrayList<>();for(int po=0;po<positions.length();po++)labels.add(positions.getString(po));bet+=" ["+String.join("/",labels)+"]";}tables.computeIfAbsent((("MARRIAGE".equals(gameCode)?"PALE":"LOTTO3".equals(gameCode)?"CASH 3":gameCode)+" / "+choice.replace("COMBO","BOX")),k->new ArrayList<>()).add(new String[]{bet,stake});entryTotal=entryTotal.add(new BigInteger(o.getString("stakeMinor")));}
            if(p==0)line(sb,label(r,"JWET    MONTAN JWET    MONTAN","PLAY     AMOUNT PLAY     AMOUNT","JUGADA   MONTO JUGADA   MONTO"));for(Map.Entry<String,List<String[]>> table:tables.entrySet()){List<String[]> rows=table.getValue();int half=(rows.size()+1)/2;for(int i=0;i<half;i++){String[] left=rows.get(i),right=i+half<rows.size()?rows.get(i+half):null;if(left[0].length()+left[1].length()<=14&&(right==null||right[0].length()+right[1].length()<=14))line(sb,cell(left)+(right==null?"":cell(right)));else{line(sb,left[0]+" "+left[1]);if(right!=null)line(sb,right[0]+" "+right[1]);}}}
            if(!entryTotal.equals(new BigInteger(section.getString("total"))))throw new IllegalArgumentException();line(sb,label(r,"SOU-TOTAL","SUBTOTAL","SUBTOTAL")+" "+money(section.getString("total"),d));validationTotal=validationTotal.add(entryTotal);}
        if(!validationTotal.equals(new BigInteger(r.getString("total"))))throw new IllegalArgumentException();
        line(sb,"--------------------------------");line(sb,"TOTAL "+money(r.getString("total"),d)+" "+currencyLabel(r));if(forceCopy){line(sb,label(r,"SA SE YON KOPI","THIS IS A COPY","ESTA ES UNA COPIA"));if(!r.has("receiptLanguage"))line(sb,"SA SE YON KOPI / ES UNA COPIA");}String rules=r.optString("ticketConditions","");if(!rules.isBlank()){line(sb,"--------------------------------");for(String rule:rules.split("\\R"))line(sb,rule);}return sb.toString();
    }
    static String drawTime(String utc){
        if(!utc.matches("([01][0-9]|2[0-3]):[0-5][0-9](:[0-5][0-9])?"))return "";
        int h=Integer.parseInt(utc.substring(0,2));return (h%12==0?12:h%12)+utc.substring(2,5)+(h>=12?" PM":" AM");
    }
    private static String cell(String[] value){return value[0]+" ".repeat(15-value[0].length()-value[1].length())+value[1]+" ";}

    // ESC @ resets the printer, ESC M 0 selects font A; trailing newlines feed paper past the cutter
    static byte[] bytes(String text) {
        return ("\u001b@\u001bM\u0000" + text + "\n\n\n\n\n\n").getBytes(StandardCharsets.US_ASCII);
    }
}
