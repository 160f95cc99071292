/*
 * Keeps one size-capped log file per local date. append stamps and flattens a message, creates the
 * day's file with a header on first use, and when the new line would push the file past its cap,
 * rewrites it. The rewrite keeps the header, the lines around errors from the middle, and the
 * newest third. Rewrites go through a .tmp file and, if a plain rename fails, a .bak swap;
 * recoverLogFile repairs or clears these leftovers before each later use. Pruning drops old and
 * excess files, counting failed deletes in failureCount instead of throwing.
 */
package app.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ConnectionLog {
    public final File dir; public final int maxFileBytes;
    public final long maxTotalBytes; public final TimeZone zone;
    /**
     * currentDate starts null, so the first append always counts as a date change and prunes.
     */
    public String currentDate; public long failureCount;
    /**
     * The defaults are 4 MiB per file and 28 MiB in total; the zone is fixed when the object is
     * built.
     */
    public ConnectionLog(File dir) { TimeZone zone = TimeZone.getDefault(); this.dir = dir; this.maxFileBytes = 4 * 1024 * 1024; this.maxTotalBytes = 28L * 1024 * 1024; this.zone = zone; }
    /**
     * Keeps at most max/2 bytes from the front, cut back to the end of a full line, plus the text
     * from the first line start at or after length - max/2. For example, with max 100 and 300
     * bytes, the head is at most 50 bytes and the tail starts at or after byte 250. Cutting only
     * at '\n' never splits a multi-byte UTF-8 character.
     */
    public static String truncateUtf8(String s, int max) { byte[] b = s.getBytes(StandardCharsets.UTF_8); if (b.length <= max) return s;
        int head = Math.min(max / 2, b.length); while (head > 0 && b[head - 1] != '\n') head--;
        int tail = findLineStart(b, b.length - max / 2);
        return new String(b, 0, head, StandardCharsets.UTF_8) + new String(b, tail, b.length - tail, StandardCharsets.UTF_8); }
    /**
     * Marks each line that contains a keyword, plus the two lines before and after it, and joins
     * the marked lines with newlines.
     */
    public static String extractErrorLines(String text) {
        String[] lines=text.split("\n"); boolean[] keep=new boolean[lines.length];
        for(int i=0;i<lines.length;i++){ String l=lines[i].toLowerCase(Locale.US);
            if(l.contains(" w/")||l.contains(" e/")||l.contains("disconnected")||l.contains("failed")||l.contains("exception")||l.contains("eof")||l.contains("usb_state")||l.contains("reconnect")||l.contains("timeout")){
                for(int j=Math.max(0,i-2);j<=Math.min(lines.length-1,i+2);j++) keep[j]=true; } }
        StringBuilder sb=new StringBuilder(); for(int i=0;i<lines.length;i++) if(keep[i]) sb.append(lines[i]).append('\n');
        return sb.toString(); }
    // Returns the index just past the next newline at or after pos, or the array length if there is none.
    public static int findLineStart(byte[] bytes, int pos) { int p=Math.min(pos,bytes.length); while(p<bytes.length&&bytes[p++]!='\n'); return p; }
    /**
     * A missing log next to an existing .bak means a swap stopped halfway, so the .bak is moved
     * back. Once the log exists, any .tmp or .bak left over is deleted.
     */
    public static void recoverLogFile(File current) throws IOException {
        File t=new File(current.getPath()+".tmp"), b=new File(current.getPath()+".bak");
        if(!current.exists()&&b.exists()){ if(!b.renameTo(current)) throw new IOException("cannot recover connection log"); }
        if(current.exists()){ if(t.exists()) t.delete(); if(b.exists()) b.delete(); } else if(t.exists()) t.delete(); }
    public final void append(long now, String msg) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("log directory unavailable");
        String date = formatDate(now); boolean rolled = !date.equals(currentDate);
        if (rolled) { // Prune when the local date changes.
            pruneOldLogs(now); currentDate = date; }
        // Recovery runs before the existence check, so an interrupted swap restores the old file
        // instead of starting a new one with a fresh header.
        File f = new File(dir, "connection-" + date + ".log"); recoverLogFile(f); boolean created=!f.exists();
        // The counter is written as 20 zero-padded digits so it can be replaced later without
        // changing the header's length.
        if (created) { byte[] header = ("SOLBELIA_CONNECTION_LOG_V1 date=" + date + " timezone=" + zone.getID() + "\n"
                + "overwritten_bytes=00000000000000000000\n").getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(header); } }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US); iso.setTimeZone(zone);
        // Carriage returns and newlines become spaces so each entry stays on one line; a null
        // message is logged as empty.
        String line = iso.format(new Date(now))+ " " + LogUtils.truncateLog(LogUtils.redact(msg == null?"":msg).replace('\r',' ').replace('\n',' '), 4096) + "\n";
        // Caps one entry at a quarter of the file cap (1 MiB by default).
        byte[] data = line.getBytes(StandardCharsets.UTF_8); if(data.length>maxFileBytes/4) data=(LogUtils.truncateLog(new String(data,StandardCharsets.UTF_8),maxFileBytes/4-2)+"\n").getBytes(StandardCharsets.UTF_8);
        if (f.length() + data.length > maxFileBytes) {
            // Keep the head and the newest third; the middle is reduced to the lines around errors.
            byte[] oldBytes=readLogBytes(f); int start=findLineStart(oldBytes,Math.min(4096,maxFileBytes/8));
            int keepFrom=findLineStart(oldBytes,Math.max(start,oldBytes.length-maxFileBytes/3)); int budget=maxFileBytes/6;
            byte[] compressed=truncateUtf8(extractErrorLines(new String(oldBytes,start,keepFrom-start,StandardCharsets.UTF_8)), budget).getBytes(StandardCharsets.UTF_8);
            // Example: if 2,000,000 middle bytes are dropped and 500,000 condensed bytes are kept,
            // the counter grows by 1,500,000. A counter that fails to parse counts as 0.
            long removed=keepFrom-start;
            String ovHeader=new String(oldBytes,0,start,StandardCharsets.UTF_8); int ov=ovHeader.indexOf("overwritten_bytes=");
            if(ov>=0&&ov+18+20<=ovHeader.length()){ long prior=0; try{prior=Long.parseLong(ovHeader.substring(ov+18,ov+38));}catch(NumberFormatException ignored){}
                ovHeader=ovHeader.substring(0,ov+18)+String.format(Locale.US,"%020d",prior+removed-compressed.length)+ovHeader.substring(ov+38); }
            byte[] newHeader=ovHeader.getBytes(StandardCharsets.UTF_8); File t=new File(f.getPath()+".tmp");
            // The sync pushes the new contents to disk before the rename makes them the live log.
            try(FileOutputStream out=new FileOutputStream(t)){ out.write(newHeader); out.write(compressed); out.write(oldBytes,keepFrom,oldBytes.length-keepFrom); out.getFD().sync(); }
            // If the direct rename fails, the old file is moved to .bak and the rename is tried
            // again; if that also fails, the .bak is put back.
            if (!t.renameTo(f)) { File b = new File(f.getPath() + ".bak"); if (!f.renameTo(b)) throw new IOException("cannot rotate connection log");
                if (!t.renameTo(f)) {
                    b.renameTo(f); throw new IOException("cannot replace connection log");
                }
                if (b.exists() && !b.delete()) throw new IOException("cannot prune connection log"); } }
        // Prunes again after a date change, or after every append when the total cap is below
        // seven full files. With the defaults, 28 MiB is exactly seven files, so only date changes
        // prune.
        try(FileOutputStream out=new FileOutputStream(f,true)){ out.write(data); } if(rolled||maxTotalBytes<7L*maxFileBytes) pruneOldLogs(now);
    }
    public final String formatDate(long now) { SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd",Locale.US); df.setTimeZone(zone); return df.format(new Date(now)); }
    public final File[] listLogFiles() { File[] files = dir.listFiles(new DiagFileFilter(1));
        // Returns an empty array when the directory cannot be listed.
        if (files == null) return new File[0]; Arrays.sort(files, Comparator.comparing(new ConnectionLogOrder())); return files; }
    public final void pruneOldLogs(long now) {
        File[] temps=dir.listFiles(new DiagFileFilter(0));
        if(temps!=null)for(File t:temps){ try{ recoverLogFile(new File(dir,t.getName().substring(0,t.getName().length()-4))); } catch(IOException e){ failureCount++; } }
        // Because yyyy-MM-dd names sort by date as strings, the cutoff keeps today and the six
        // days before it.
        Calendar c=Calendar.getInstance(zone,Locale.US); c.setTimeInMillis(now); c.add(Calendar.DAY_OF_MONTH,-6);
        String cutoff="connection-"+formatDate(c.getTimeInMillis())+".log"; String active="connection-"+formatDate(now)+".log";
        for(File f:listLogFiles()) if(f.getName().compareTo(cutoff)<0) try{ if(f.exists()&&!f.delete()) throw new IOException("cannot prune connection log"); } catch(IOException e){ failureCount++; }
        File[] files=listLogFiles(); long total=0; for(File f:files) total+=f.length(); int remainingFiles=files.length;
        // Deletes files from the front of the sorted list while the size or count limit is
        // exceeded, and never deletes today's file. A failed delete leaves both totals unchanged.
        for(int i=0;i<files.length&&(total>maxTotalBytes||remainingFiles>7);i++) { if(files[i].getName().equals(active)) continue; long len=files[i].length(); File target=files[i];
            try{ if(target.exists()&&!target.delete()) throw new IOException("cannot prune connection log"); total-=len; remainingFiles--; } catch(IOException e){ failureCount++; } }
    }
    /**
     * Refuses files larger than the cap plus 8 KiB, which keeps the int cast and the buffer
     * bounded.
     */
    public final byte[] readLogBytes(File src) throws IOException { try(RandomAccessFile in=new RandomAccessFile(src,"r")){ if(in.length()>maxFileBytes+8192L) throw new IOException("oversized connection log"); byte[] data=new byte[(int)in.length()]; in.readFully(data); return data; } }
}
