/*
 * Holds the state of one save slot and converts it to and from a fixed 44-byte stream; load must
 * read fields in exactly the order and widths that save writes them. init and reset each give a
 * different subset of fields starting values. slot, pending, tick, hint, bonus, spawnCount, index,
 * count, active, dirty and next are never written, and load clears pending, tick and hint and sets
 * active.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveData
{
    int slot;
    int mode;
    int level;
    int turn;
    int lives;
    int score;
    int timer;
    int delay;
    int posX;
    int posY;
    int targetX;
    int targetY;
    int health;
    int ammo;
    int maxHealth;
    int weapon;
    int armor;
    int flags;
    int selectedItem;
    int xp;
    int gold;
    int cooldown;
    int seed;
    int playTime;
    int kills;
    int deaths;
    int rank;
    int difficulty;
    int volume;
    int pending;
    int tick;
    int hint;
    int bonus;
    int spawnCount;
    int index;
    int count;
    boolean active;
    boolean dirty;
    SaveData next;

    SaveData(int slot)
    {
        this.slot = slot;
    }

    /**
     * Starting values for a new game in the given mode; fields not set here keep their values.
     */
    void init(int mode)
    {
        this.mode = mode;
        level = 2;
        turn = 0;
        lives = 0;
        score = 0;
        timer = 0;
        delay = 2000;
    }

    /**
     * posY, selectedItem and seed start at -1, which the signed reads in load give back unchanged.
     */
    void reset()
    {
        mode = 1;
        posX = 0;
        posY = -1;
        health = 0;
        flags = 0;
        selectedItem = -1;
        cooldown = 0;
        seed = -1;
        active = true;
        index = 0;
        count = 0;
        dirty = false;
        volume = 0;
        pending = 0;
        tick = 0;
        hint = 0;
        playTime = 0;
    }

    /**
     * Byte fields are read signed, so a value saved above 127 comes back negative: level 200 reads
     * back as -56. Short fields keep -32768 to 32767, while score and playTime keep the full int.
     */
    void load(DataInputStream dis)
        throws IOException
    {
        pending = 0;
        tick = 0;
        hint = 0;
        active = true;
        mode = dis.readByte();
        level = dis.readByte();
        turn = dis.readByte();
        lives = dis.readByte();
        score = dis.readInt();
        timer = dis.readByte();
        delay = dis.readShort();
        posX = dis.readShort();
        posY = dis.readByte();
        targetX = dis.readShort();
        targetY = dis.readShort();
        health = dis.readByte();
        ammo = dis.readShort();
        maxHealth = dis.readShort();
        weapon = dis.readByte();
        armor = dis.readByte();
        flags = dis.readByte();
        selectedItem = dis.readShort();
        xp = dis.readShort();
        gold = dis.readShort();
        cooldown = dis.readByte();
        seed = dis.readShort();
        playTime = dis.readInt();
        kills = dis.readByte();
        deaths = dis.readByte();
        rank = dis.readByte();
        difficulty = dis.readByte();
        volume = dis.readByte();
    }

    /**
     * writeByte and writeShort keep only the low 8 or 16 bits, so values outside those ranges
     * change on a round trip.
     */
    void save(DataOutputStream dos)
        throws IOException
    {
        dos.writeByte(mode);
        dos.writeByte(level);
        dos.writeByte(turn);
        dos.writeByte(lives);
        dos.writeInt(score);
        dos.writeByte(timer);
        dos.writeShort(delay);
        dos.writeShort(posX);
        dos.writeByte(posY);
        dos.writeShort(targetX);
        dos.writeShort(targetY);
        dos.writeByte(health);
        dos.writeShort(ammo);
        dos.writeShort(maxHealth);
        dos.writeByte(weapon);
        dos.writeByte(armor);
        dos.writeByte(flags);
        dos.writeShort(selectedItem);
        dos.writeShort(xp);
        dos.writeShort(gold);
        dos.writeByte(cooldown);
        dos.writeShort(seed);
        dos.writeInt(playTime);
        dos.writeByte(kills);
        dos.writeByte(deaths);
        dos.writeByte(rank);
        dos.writeByte(difficulty);
        dos.writeByte(volume);
    }
}
