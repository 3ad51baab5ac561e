/*
 * Holds per-quest data: four localized strings, a list of requirement shorts read from a binary
 * resource, and a packed reward table, plus the number of the quest currently selected. The
 * constructor loads everything at once: the strings from quests.dat with substitutions drawn from
 * Map.furbyFriendsName, then the requirements from q.qst. Every accessor takes a quest number and
 * indexes straight into these arrays without a range check. actualQuest stays -1 until
 * setActualQuest is called.
 */
package com.raldania.furby;

import com.raldania.utils.SSFunctions;
import com.raldania.utils.SSResourceManager;

import java.io.DataInputStream;

public class QuestManager {
    public static final int MAX_QUESTS = 49;
    public static final int TYPE_TALK = 1;
    public static final int TYPE_ITEM = 2;
    private String[] langQuests;
    private Actor playerActor;
    private int actualQuest;
    private short[][] requirements;
    public static final int REWARD_NONE = -1;
    public static final int REWARD_TYPE_MATERIAL = 0;
    public static final int REWARD_TYPE_MANUFACTURE = 1;
    public static final int REWARD_TYPE_SKILL = 2;
    public static final int REWARD_TYPE_MONEY = 3;
    // Two bytes per quest: type (top 2 bits) and stack (low 6 bits), then the reward item
    private byte[] rewards = {REWARD_NONE, REWARD_NONE, 1, 20, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, -123, 1, 1, 45, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, -123, 0, 10, 20, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, -64, 10, -64, 50, REWARD_NONE, REWARD_NONE, 65, 1, 65, 0, REWARD_NONE, REWARD_NONE, -123, 2, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, 65, 3, REWARD_NONE, REWARD_NONE, -64, 100, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, -123, 6, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, -123, 4, REWARD_NONE, REWARD_NONE, 65, 90, 66, 90, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, -123, 3, REWARD_NONE, REWARD_NONE, REWARD_NONE, REWARD_NONE, -64, -56};

    public QuestManager(Actor playerActor, SSResourceManager resManager) {
        initQuests(resManager);
        this.playerActor = playerActor;
        this.actualQuest = -1;
    }

    public int getRewardType(int numQuest) {
        // A quest has no reward only when both of its bytes are -1. The type sits in the top two
        // bits of the first byte; the byte is sign-extended, but & 3 after >> 6 still gives 0 to
        // 3.
        if (this.rewards[numQuest << 1] == REWARD_NONE && this.rewards[(numQuest << 1) + 1] == REWARD_NONE) {
            return REWARD_NONE;
        }
        return (this.rewards[numQuest << 1] >> 6) & 3;
    }

    public int getRewardStack(int numQuest) {
        // The stack is the first byte's low 6 bits, so at most 63.
        return this.rewards[numQuest << 1] & 63;
    }

    public int getRewardItem(int numQuest) {
        // & 0xff turns the signed byte into an item number from 0 to 255.
        return this.rewards[(numQuest << 1) + 1] & 0xff;
    }

    public int getNumItemRequirement(int numQuest, int numRequirement) {
        // Requirement shorts pack the type in bits 14-15, a size in bits 8-13 and an item number
        // in bits 0-7; e.g. 0x4205 gives type 1 (TYPE_TALK), size 2 and item 5.
        return this.requirements[numQuest][numRequirement] & 0xff;
    }

    public int getTypeRequirement(int numQuest, int numRequirement) {
        // Masking before shifting drops the sign-extended bits, so types 2 and 3 come out
        // positive.
        return (this.requirements[numQuest][numRequirement] & 49152) >> 14;
    }

    public int getSizeRequirement(int numQuest, int numRequirement) {
        return (this.requirements[numQuest][numRequirement] & 16128) >> 8;
    }

    public int getNumRequirements(int numQuest) {
        // Includes index 0, which holds the quest's leading short from q.qst, so the listed
        // requirements sit at 1 to length-1.
        return this.requirements[numQuest].length;
    }

    public int getRequirement(int numQuest, int numRequirement) {
        return this.requirements[numQuest][numRequirement];
    }

    public String getQuestName(int numQuest) {
        // Strings are stored four per quest in the order name, description, long text, reward
        // text, e.g. quest 2 uses entries 8 to 11.
        return this.langQuests[(numQuest * 4) + 0];
    }

    public String getQuestDescription(int numQuest) {
        return this.langQuests[(numQuest * 4) + 1];
    }

    public String getQuestLongText(int numQuest) {
        return this.langQuests[(numQuest * 4) + 2];
    }

    public String getQuestRewardText(int numQuest) {
        return this.langQuests[(numQuest * 4) + 3];
    }

    public int getActualQuest() {
        return this.actualQuest;
    }

    public void setActualQuest(int actualQuest) {
        this.actualQuest = actualQuest;
    }

    private void initQuests(SSResourceManager resManager) {
        this.langQuests = SSFunctions.loadLangUnicode(resManager.getResourceAsStream("quests.dat"), 196);
        for (int i = 0; i < this.langQuests.length; i++) {
            // Each pass hands one consecutive pair of Map.furbyFriendsName entries to
            // SSFunctions.replace, so that array needs an even length.
            for (int j = 0; j < Map.furbyFriendsName.length; j += 2) {
                this.langQuests[i] = SSFunctions.replace(this.langQuests[i], Map.furbyFriendsName[j], Map.furbyFriendsName[j + 1]);
            }
        }
        loadQuests(resManager);
    }

    private void loadQuests(SSResourceManager resManager) {
        try {
            DataInputStream dis = resManager.getResourceAsStream("q.qst");
            // Layout: quest count, then per quest a short, a requirement count byte and that many
            // shorts.
            int numQuest = dis.readUnsignedByte();
            this.requirements = new short[numQuest][];
            for (int i = 0; i < numQuest; i++) {
                short sFurby = dis.readShort();
                int numReq = dis.readUnsignedByte();
                this.requirements[i] = new short[numReq + 1];
                for (int j = 0; j < numReq; j++) {
                    this.requirements[i][j + 1] = dis.readShort();
                }
                // The leading short goes into slot 0, ahead of the requirements stored from slot
                // 1.
                this.requirements[i][0] = sFurby;
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Unable Load Quests");
        }
    }
}
