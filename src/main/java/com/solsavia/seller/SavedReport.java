/*
 * Renders a saved day's sales report as text, then as printer bytes, through SavedReceipt's
 * helpers. The text has a heading, one block per draw and the day's totals. Any report whose draw
 * figures don't add up to its own totals is refused.
 */
package com.solsavia.seller;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** The seller's sales on one day, laid out for the same 32-column paper as SavedReceipt. */
final class SavedReport {
    static String text(JSONObject r,String language) throws Exception {
        // The language goes into a one-key object that every SavedReceipt.label call receives; d
        // is the decimals count passed to each money call.
        JSONObject l=new JSONObject().put("receiptLanguage",language);int d=r.getInt("decimals");StringBuilder sb=new StringBuilder();
        SavedReceipt.line(sb,SavedReceipt.label(l,"RAPO VANT","SALES REPORT","REPORTE DE VENTAS"));SavedReceipt.line(sb,r.getString("title"));SavedReceipt.line(sb,r.getString("day"));
        JSONArray draws=r.getJSONArray("draws");BigInteger total=BigInteger.ZERO;int tickets=0;
        for(int i=0;i<draws.length();i++){JSONObject draw=draws.getJSONObject(i);SavedReceipt.line(sb,"--------------------------------");SavedReceipt.line(sb,draw.getString("name"));
            SavedReceipt.line(sb,SavedReceipt.label(l,"TIKE","TICKETS","BOLETOS")+" "+draw.getInt("tickets"));SavedReceipt.line(sb,SavedReceipt.label(l,"MONTAN","AMOUNT","MONTO")+" "+SavedReceipt.money(draw.getString("total"),d)+" "+SavedReceipt.currencyLabel(r));
            // Amounts are summed as BigInteger from their minor-unit strings, so no rounding or
            // overflow enters the total.
            tickets+=draw.getInt("tickets");total=total.add(new BigInteger(draw.getString("total")));}
        // Example: draws totalling 500 and 350 must meet a report total of 850. Any mismatch
        // throws before text is returned.
        if(tickets!=r.getInt("tickets")||!total.equals(new BigInteger(r.getString("total"))))throw new IllegalArgumentException();
        SavedReceipt.line(sb,"--------------------------------");SavedReceipt.line(sb,SavedReceipt.label(l,"TIKE","TICKETS","BOLETOS")+" "+tickets);SavedReceipt.line(sb,"TOTAL "+SavedReceipt.money(r.getString("total"),d)+" "+SavedReceipt.currencyLabel(r));
        return sb.toString();
    }

    static byte[] bytes(JSONObject r,String language) throws Exception { return SavedReceipt.bytes(text(r,language)); }
}
