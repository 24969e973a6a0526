/*
 * Keeps a five-entry high score table in static arrays, loads it from the first record of the
 * "HiScores" record store or seeds that record, and exchanges the table with a remote score
 * server. The constructor must run first so that the arrays mirror the stored record. setNewScore
 * inserts a score and rewrites that record. sync uploads the local entries over HTTP, replaces the
 * table with the server's reply and then persists it through setNewScore(0, ""). Each entry is
 * spread over hiScore, hiName and hiType at the same index, and the record holds the five entries
 * in order as int score, UTF name, int type.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 *   Score list and getting scores from the server
 */

public class ScoreList
{
    private static String gameName = "BlokDownN";
    /**
     * Kept in descending order by setNewScore; the arrays are static, so every instance shares one
     * table.
     */
    private static int[] hiScore = {0, 0, 0, 0, 0};
    private static String[] hiName = {"empty", "empty", "empty", "empty", "empty"};
    /**
     * Only type 0 entries are sent by sync; entries parsed from a server reply are marked 1.
     */
    private static int[] hiType = {0, 0, 0, 0, 0};      // 0 - local, 1 - remote
    private static final String HIGH_SCORE_URL = "http://www.hiscores.example/cgi-bin/hi_score_j2me.cgi";
    /**
     * Cleared while sync runs and set again when it returns, even after a failed request, so other
     * code can poll it.
     */
    public static boolean syncDone = true;
    
    public ScoreList()
    {
        // is any entries in rms
        // if not default scores to rms
        try
        {   
            // rms
            RecordStore recordStore = RecordStore.openRecordStore("HiScores", true);
            
            // A next record ID above 1 means a record was already added, so record 1 is read; a
            // fresh store starts at ID 1 and is seeded instead.
            if (recordStore.getNextRecordID() > 1)
            {
                // read the rms
                byte[] array = recordStore.getRecord(1);
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(array));
                
                // Reads must follow the write order used below and in setNewScore: int score, UTF
                // name, int type, five times.
                for (int i = 0; i < 5; i++)
                {
                    hiScore[i] = inputStream.readInt();
                    hiName[i] = inputStream.readUTF();
                    hiType[i] = inputStream.readInt();
                }
                
                inputStream.close();
            }
            else
            {
                // default scores with 0 
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(outputStream);

                for (int i = 0; i < 5; i++)
                {
                    dout.writeInt(hiScore[i]);
                    dout.writeUTF(hiName[i]);
                    dout.writeInt(hiType[i]);
                }

                dout.close();

                // write to rms
                byte [] array = outputStream.toByteArray();               
                // In a new store the first added record gets ID 1, which setNewScore later
                // overwrites with setRecord.
                recordStore.addRecord(array, 0, array.length);
            }
            
            recordStore.closeRecordStore();               
        }
        catch (Exception e){}
    }
    
    /**
     * index must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
     */
    public int getScore(int index)
    {
        return hiScore[index];
    }
    
    public String getName(int index)
    {
        return hiName[index];
    }
    
    public void setNewScore(int newScore, String newName)
    {
        // A score of 0 or less is never inserted, which lets sync call this just to persist the
        // table.
        if (newScore > 0)
        {
            // where is it to be inserted 
            for (int i = 0; i < 5; i++)
            {
                // The first slot holding a lower score takes the new one, so ties go below equal
                // scores; e.g. with 100, 80, 60, 40, 20 a new 70 lands at index 2, 60 and 40 move
                // down and 20 drops off. A score not above the lowest is discarded.
                if (hiScore[i] < newScore)
                {
                    // shift by one
                    for (int j = 4; j > i; j--)
                    {
                        hiScore[j] = hiScore[j-1];
                        hiName[j] = hiName[j-1];
                        hiType[j] = hiType[j-1];
                    }
                    
                    // add score
                    hiScore[i] = newScore;
                    hiName[i] = newName;
                    // Scores entered here are local, so sync will upload them.
                    hiType[i] = 0;
                    
                    break;
                }
            }
        }
        
        try
        {        
            // rms
            RecordStore recordStore = RecordStore.openRecordStore("HiScores", true);

            for (int k = 0; k < 5; k++)
            {
                // write to rms
                
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(outputStream);
                
                // the inner loop shares the counter, so the record is written once
                for (k = 0; k < 5; k++)
                {
                    dout.writeInt(hiScore[k]);
                    dout.writeUTF(hiName[k]);
                    dout.writeInt(hiType[k]);
                }
                
                dout.close();
                
                byte [] array = outputStream.toByteArray();
                // Record 1 must already exist, as the constructor ensures; otherwise setRecord
                // throws and the write is silently skipped.
                recordStore.setRecord(1, array,0,array.length);
            }

            recordStore.closeRecordStore();             
        }
        catch (Exception e){}

    }

    /**
     * Keeps letters, digits and . - * _ and replaces every other character with % followed by the
     * hex of its char value, e.g. a space becomes %20.
     */
    private String URLencode(String unencodedstring)
    {
        String safe = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
            "1234567890.-*_";

        StringBuffer buffer = new StringBuffer("");
        int i;

        for (i=0; i<unencodedstring.length(); i++)
        {
            char testy = unencodedstring.charAt(i);
            if ( safe.indexOf( testy) > -1)
                buffer.append( testy);
            else
                buffer.append( "%" + Integer.toHexString( unencodedstring.charAt(i)));
        }

        return(buffer.toString());
    }    
    
    public void sync()
    {
    	syncDone = false;
        // j holds the index of the newline ending the previous value; starting at -1 makes the
        // first value begin at index 0.
        int c, e, f, j = -1;
        InputStream in = null;

        String url = HIGH_SCORE_URL;
        String params = "";
        HttpConnection http = null;
        
        params = params + "?game=" + gameName + "&maxScores=5";
        
        // count numbers only the local entries, so if entries 0 and 2 are local the query carries
        // score0, name0, score1, name1; count++ advances after the name key is built.
        for (int i = 0, count = 0 ; i < 5; i++)
            if (hiType[i] == 0)
                params = params + "&score" + count + "=" + hiScore[i] + "&name" + count++ + "=" + 
                    URLencode(hiName[i]);
                    
        url = url + params;

        try
        {            
            http = (HttpConnection) Connector.open(url);
                            
            http.setRequestProperty("User-Agent", "Game Client V0.1");
            http.setRequestProperty("Connection", "close");
            http.setRequestMethod(HttpConnection.GET);

            // Get the response from the server
            
            in = http.openInputStream();
            // Only a 200 reply replaces the table; other codes leave it unchanged.
            if (http.getResponseCode() == HttpConnection.HTTP_OK)
            {
                int len= (int) http.getLength();
                byte[] buffer;
                
                // getLength returns -1 when the server sends no content length, so the body is
                // then read until end of stream.
                if (len <= 0)
                {
                    // Don't know the length - so read one byte at a time.

                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    
                    while ((c = in.read()) != -1)
                        bout.write(c);
                    
                    buffer = bout.toByteArray();
                }
                else
                {
                    buffer = new byte[len];
                    new DataInputStream(in).readFully(buffer);
                }
                
                // The reply is read as newline-terminated lines alternating name and score, e.g.
                // "Ann\n120\nBo\n90\n" gives Ann 120 at index 0 and Bo 90 at index 1; entries past
                // the last complete pair keep their old values.
                String hiScoreList = new String (buffer);               
                
                // gets score values from server page and assign it 
                for (int i = 0; i < 5; i++)
                {                  
                    // if there are no more tokens, abort
                    if ((f = hiScoreList.indexOf("\n", j + 1)) == -1)
                        break;
                    
                    hiName[i] = hiScoreList.substring(j + 1, f);
                    e = f;
                    
                    // A name with no terminated score line after it stops parsing, leaving the new
                    // name beside the old score and type at this index.
                    if ((f = hiScoreList.indexOf("\n", e + 1)) == -1)
                        break;
                        
                    try
                    {
                        hiScore[i] = Integer.parseInt(hiScoreList.substring(e + 1, f));
                    }
                    catch (NumberFormatException nfe) 
                    {
                        // A non-numeric score line counts as 0 but the entry is still taken.
                        hiScore[i] = 0;
                    }
                    
                    hiType[i] = 1;
                    
                    j = f;
                }
                
                // update the record store with the new scores
                setNewScore(0, "");
            }
        }
        catch (Throwable t)
        {
            // Failures are only printed; syncDone is still set below.
            System.out.println(t);
        }
        finally
        {
            // Stream and connection are closed whether or not the request succeeded.
            try
            {
                if (in != null)
                    in.close();
            
                if (http != null)
                    http.close();
            }
            catch (Throwable t)
            {
                System.out.println(t);
            }
        }
        
        syncDone = true;
    }
}
