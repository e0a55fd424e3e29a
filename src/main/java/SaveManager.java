/*
 * Keeps game, per-character and charge values as int arrays, and stores each array as one record
 * in its own RMS record store. A write turns the whole array into bytes in record 1, adding the
 * record if the store is empty. A read fills the array from record 1 in the same order. Both close
 * the store, so every call opens it again first. load writes fresh defaults to all the stores,
 * loadGame reads them back, and save copies one character into its array before writing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager
{
    int[] chargeData = new int[4];
    private RecordStore chargeStore = null;

    int[] gameData = new int[10];
    int[] zhugeData = new int[120];
    int[] zhaoyunData = new int[120];
    private RecordStore gameStore = null;
    private RecordStore zhugeStore = null;
    private RecordStore zhaoyunStore = null;
    boolean loadFailed = false;

    public SaveManager()
    {
    }

    /**
     * Builds a new save from defaults and writes the game, both character stores and the charge
     * store. loadFailed is cleared only when no exception escapes the steps above it.
     */
    final void load(GameCanvas game)
    {
        try
        {
            gameStore = RecordStore.openRecordStore("gamesgzb2", true);
            zhugeStore = RecordStore.openRecordStore("zhugesgzb2", true);
            zhaoyunStore = RecordStore.openRecordStore("zhaoyunsgzb2", true);
            gameData = new int[10];
            gameData[0] = 1000;
            gameData[1] = 0;
            gameData[2] = 0;
            gameData[3] = 0;
            // When restored, indices 4 to 7 take the current settings. Otherwise only 6 and 7 get
            // 2 and 0 here.
            if(game.menu.restored)
            {
                game.saveManager.gameData[4] = GameCanvas.settings[0];
                game.saveManager.gameData[5] = GameCanvas.settings[1];
                game.saveManager.gameData[6] = GameCanvas.settings[2];
                game.saveManager.gameData[7] = GameCanvas.settings[3];
            } else
            {
                gameData[6] = 2;
                gameData[7] = 0;
            }
            game.savedValue0 = 100000;
            game.savedValue1 = 1000;
            game.savedValue2 = 1000;
            game.savedValue3 = 1000;
            zhugeData = new int[120];
            zhaoyunData = new int[120];
            // Both characters start with entry 0 at 3, and with the first collected entry (80) and
            // the first obtained entry (94) at 1, following copyState's layout.
            zhugeData[0] = 3;
            zhugeData[80] = 1;
            zhugeData[94] = 1;
            zhaoyunData[0] = 3;
            zhaoyunData[80] = 1;
            zhaoyunData[94] = 1;
            // loadSettings runs before saveGame, and saveGame copies savedValue0-3 and the four
            // settings over gameData[0..7], so those are the values stored.
            game.loadSettings();
            saveGame(game);
            try {
                // writeInts closes the store it is given, so each write opens its store just
                // before.
                zhugeStore = RecordStore.openRecordStore("zhugesgzb2", true);
                writeInts(zhugeStore, zhugeData);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
            try {
                zhaoyunStore = RecordStore.openRecordStore("zhaoyunsgzb2", true);
                writeInts(zhaoyunStore, zhaoyunData);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
            // chargeData is written as it stands, because load does not reset it.
            saveCharge();
            loadFailed = false;
            return;
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The game store is opened without being created, so a missing save throws and sets
     * loadFailed. The character and charge stores are still read, and are created empty if absent;
     * an array whose store has no record keeps its current values.
     */
    final void loadGame(GameCanvas game)
    {
        try {
            gameStore = RecordStore.openRecordStore("gamesgzb2", false);
            readInts(gameStore, gameData);
        }
        catch(Exception exception) {
			loadFailed = true;
            exception.printStackTrace();
        }
        loadZhuge();
        loadZhaoyun();
        try {
            chargeStore = RecordStore.openRecordStore("chargesgzb2", true);
            readInts(chargeStore, chargeData);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes each int as four big-endian bytes, so 120 ints make a 480-byte record. The first
     * write adds record 1 and later writes replace it. When the write succeeds, the store is
     * closed.
     */
    private static void writeInts(RecordStore rs, int[] data)
    {
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteStream);
            for(int i = 0; i < data.length; i++)
            {
                dataOut.writeInt(data[i]);
            }
            byte buffer[] = byteStream.toByteArray();
            if(rs.getNumRecords() == 0)
            {
                rs.addRecord(buffer, 0, buffer.length);
            } else
            {
                rs.setRecord(1, buffer, 0, buffer.length);
            }
            dataOut.close();
            byteStream.close();
            rs.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads data.length ints from record 1 in order. A record shorter than the array throws
     * partway through, so earlier entries are read and the rest stay unchanged.
     */
    private static void readInts(RecordStore rs, int[] data)
    {
        try {
            byte record[] = rs.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteStream);
            for(int i = 0; i < data.length; i++)
            {
                data[i] = dataIn.readInt();
            }
            dataIn.close();
            byteStream.close();
            rs.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            try {
                rs.closeRecordStore(); // an empty store or a short record is closed too
            }
            catch(Exception closed) {
            }
        }
    }

    /**
     * A newly created store has no record 1, so the read throws inside readInts and zhugeData
     * keeps its values.
     */
    final void loadZhuge()
    {
        try
        {
            zhugeStore = RecordStore.openRecordStore("zhugesgzb2", true);
            readInts(zhugeStore, zhugeData);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * This works the same way as loadZhuge, for zhaoyunData and its store.
     */
    final void loadZhaoyun()
    {
        try
        {
            zhaoyunStore = RecordStore.openRecordStore("zhaoyunsgzb2", true);
            readInts(zhaoyunStore, zhaoyunData);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The game values are written first. Kind 0 writes into the zhuge array and store, and any
     * other kind into the zhaoyun ones. The charge values are written last.
     */
    final void save(GameCanvas game, Character actor)
    {
        saveGame(game);
        if(0 == actor.kind)
        {
			int[] data = zhugeData;
            try {
                copyState(actor, data);
                zhugeStore = RecordStore.openRecordStore("zhugesgzb2", true);
                writeInts(zhugeStore, data);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        } else
        {
            int[] data = zhaoyunData;
            try {
                copyState(actor, data);
                zhaoyunStore = RecordStore.openRecordStore("zhaoyunsgzb2", true);
                writeInts(zhaoyunStore, data);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        }
        saveCharge();
    }

    private void saveGame(GameCanvas game)
    {
        try
        {
            gameData[0] = game.savedValue0;
            gameData[1] = game.savedValue1;
            gameData[2] = game.savedValue2;
            gameData[3] = game.savedValue3;
            gameData[4] = GameCanvas.settings[0];
            gameData[5] = GameCanvas.settings[1];
            gameData[6] = GameCanvas.settings[2];
            gameData[7] = GameCanvas.settings[3];
            gameStore = RecordStore.openRecordStore("gamesgzb2", true);
            writeInts(gameStore, gameData);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void saveCharge()
    {
        try
        {
            chargeStore = RecordStore.openRecordStore("chargesgzb2", true);
            writeInts(chargeStore, chargeData);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Layout: 0 level; 1 to 3 the bonus attack, defence and hp; 4 the selected slot; 5 onward the
     * slot levels; 25 to 74 five stats for each of 10 items; 80 to 86 collected; 87 to 93 counts;
     * 94 to 98 obtained; 107 to 109 type, mode and exp; 110 onward this kind's unlocked flags. The
     * layout holds only with at most 20 slots and 10 unlocked entries.
     */
    private static void copyState(Character character, int[] data)
    {
        data[0] = character.level;
        data[1] = character.bonusAttack;
        data[2] = character.bonusDefence;
        data[3] = character.bonusHp;
        data[4] = character.selectedSlot;
        for(int i = 0; i < character.slots.length; i++)
        {
            data[i + 5] = character.slots[i].level;
        }
        for(int i = 0; i < 10; i++)
        {
            for(int stat = 0; stat < 5; stat++)
            {
                if(null != character.items[i]) {
                    // Item i, stat 'stat' goes to 25 + i*5 + stat; for example item 2, stat 3 goes
                    // to index 38.
                    data[25 + i * 5 + stat] = character.items[i].stats[stat];
                } else {
                    // An empty item slot writes zeros, so old stats left in the array are cleared.
                    data[25 + i * 5 + stat] = 0;
                }
            }
        }
        for(int i = 0; i < 7; i++)
        {
            data[i + 80] = character.collected[i];
            data[i + 87] = character.collectCounts[i];
        }
        for(int i = 0; i < 5; i++)
        {
            data[i + 94] = character.obtained[i];
        }
        data[107] = character.type;
        data[108] = character.mode;
        data[109] = character.exp;
        for(int i = 0; i < Character.unlocked[character.kind].length; i++)
        {
            data[i + 110] = Character.unlocked[character.kind][i];
        }
    }

    /**
     * Fills data with one byte per entry from record 1 of the named store, after zeroing it. If
     * the store has never held a record (next ID still 1), a zero buffer of the same length is
     * read, so data stays zero. A record shorter than data throws partway through, and the
     * exception is printed.
     */
    static void readArray(byte data[], String name)
    {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte record[];
            for(int i = 0; i < data.length; i++)
            {
            	data[i] = 0;
            }
            record = new byte[data.length];
            if(rs.getNextRecordID() != 1)
            {
                record = rs.getRecord(1);
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for(int i = 0; i < data.length; i++)
            {
            	data[i] = dataInputStream.readByte();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            rs.closeRecordStore();
        }
        catch(Exception exception) {
            exception.printStackTrace();
            System.out.println("readArray " + exception.toString());
        }
    }

    /**
     * Writes one byte per entry into record 1 of the named store, adding the record on the first
     * write, and closes the store.
     */
    static void writeArray(byte data[],String name)
    {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for(int i = 0; i < data.length; i++)
            {
                dataOutputStream.writeByte(data[i]);
            }
            byte record[] = byteArrayOutputStream.toByteArray();
            if(rs.getNumRecords() == 0)
            {
                rs.addRecord(record, 0, record.length);
            } else
            {
                rs.setRecord(1, record, 0, record.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            rs.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println("write error " + exception.toString());
        }
    }
}
