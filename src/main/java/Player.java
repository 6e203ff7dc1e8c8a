/*
 * Holds the units on the board and the static state shared between them, such as the unit list,
 * the current selection, the team values and per-hero counters. Units are loaded by readAll, which
 * reads a count and then calls readFrom; readFrom reads the raw fields in the same order writeTo
 * writes them, then derives rank, stats, sprite and shadow from the id. Lookups by id or position
 * scan the shared players vector in order and return the first match. getAttribute and
 * setAttribute give numbered access to unit fields, and the selection helpers keep cursor in step
 * with current.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 英雄（角色）类。
 * <p>
 * 封装棋盘上移动的角色实体，包括属性、存档读写、状态管理等。
 * 同时充当静态工厂和工具类，维护全局角色列表和当前选中角色。
 * </p>
 */
public class Player {
    /** 全局角色列表 */
    public static Vector players = new Vector();
    /** 对话或选项正占用按键 */
    public static boolean promptOpen = false;
    public static boolean confirmed = false;
    /** 选项列表中高亮的行 */
    public static int choiceCursor = 0;
    public static int choiceCount = 0;
    public static Player[] choices = null;

    public static boolean storyShowing = false;

    public static int storyFrame = 0;
    public static int storyLength = 0;
    public static int reserve = 0;
    public static int goalTextId = 51;
    public static boolean dirty = false;
    public static int dialogueLine = 0;
    public static int dialogueLineCount = 0;

    public static int bonusTotal = 0;
    public static boolean dialogueHasSpeaker = false;
    public static int turnNumber = 0;

    public static int battleStep = 0;

    /** 正在显示的文字的持有者（对话、剧情） */
    public static Player messagePlayer = null;
    /** 剧情滚动速度 0~3 */
    public static int storySpeed = 0;
    /** 说话时上下晃动的角色 ID，0 表示全部 */
    public static int bobbingId = 0;
    /** 命中时抽取的随机值，从伤害中扣除 */
    public static int damageRoll = 0;
    /** 菜单中正在显示胜利条件 */
    public static boolean showingGoal = false;

    /** 技能名称及消耗 */
    public static final String[] skillNames = {"\u52c7\u6c14 10","\u8fde\u51fb 15","\u70c8\u706b 5","\u654f\u9510 5",
        "\u6bd2\u523a 5","\u7a7f\u900f 10","\u7948\u7977 5","\u5723\u706b 10",
        "\u6025\u884c 10","\u5723\u7977 20"};

    /** 技能说明 */
    public static final String[] skillDescriptions = {
        "\u63d0\u9ad8\u81ea\u8eab\u653b\u51fb\u529b5\u70b9\u6301\u7eed3\u56de\u5408",
        "\u5bf9\u4e00\u4e2a\u5355\u4f4d\u76ee\u6807\u8fdb\u884c2\u6b21\u653b\u51fb",
        "\u5bf9\u4e00\u4e2a\u5355\u4f4d\u76ee\u6807\u9020\u621015\u70b9\u4f24\u5bb3",
        "\u79fb\u52a8\u529b+1\u6301\u7eed3\u56de\u5408",
        "\u653b\u51fb\u4e00\u4e2a\u5355\u4f4d\u76ee\u6807\u5e76\u9020\u6210\u5176\u8fde\u7eed3\u4e2a\u56de\u5408\u90fd\u4e0b\u964d5\u70b9\u751f\u547d",
        "\u5bf9\u7ad9\u5728\u4e00\u52173\u4e2a\u4f4d\u7f6e\u4e0a\u7684\u654c\u4eba\u9020\u621025\u70b9\u4f24\u5bb3",
        "\u5bf9\u6211\u65b9\u4e00\u4e2a\u5355\u4f4d\u8865\u514530\u70b9\u751f\u547d",
        "\u5bf9\u653b\u51fb\u8303\u56f4\u5185\u76843X3\u683c\u6240\u6709\u654c\u65b9\u9020\u621010\u70b9\u4f24\u5bb3",
        "\u4f7f\u6211\u65b9\u4e00\u4e2a\u5355\u4f4d\u79fb\u52a8\u529b\u5168\u6ee1",
        "\u4f7f\u6709\u6548\u8303\u56f4\u5185\u76844\u4e2a\u683c\u4e2d\u7684\u6211\u65b9\u8865\u514540\u70b9\u751f\u547d"};

    public static int outcome;

    /** 模式常量 */
    public static final int MODE_IDLE = 0;
    public static final int MODE_MOVE = 1;
    public static final int MODE_ATTACK = 2;
    public static final int MODE_SKILL = 3;
    public static final int MODE_DEFEND = 4;

    /** 实体类型，按位置查找时只匹配 0 */
    public byte kind;

    /** 实体类型常量 */
    public static final byte ROLE_NONE = 0;
    /**
     * Only kind 0 is matched by findByTypes and findByPosition, so cursor, built with ROLE_ARCHER
     * (2), would never be found by a position lookup.
     */
    public static final byte ROLE_FIGHTER = 1;
    public static final byte ROLE_ARCHER = 2;
    public static final byte ROLE_MAGE = 3;
    public static final byte ROLE_CLERIC = 4;
    public static final byte ROLE_ROGUE = 5;
    public static final byte ROLE_SUMMONER = 6;

    /** 未选中角色时使用的默认位置 */
    public static Player cursor = new Player(ROLE_ARCHER);
    public static Player activeUnit = null;
    public static Player targetPlayer = null;

    /**
     * Ids 1 to 6 are the heroes that have training counters and their own names; ids 7 to 45 take
     * their rank, job and sprite from the fixed ranges in initStats, getRaceName and
     * setSpriteIndex.
     */
    public byte id;
    public byte spriteIndex;
    /**
     * initStats sets this to 1 for every id above 6; findByTypes matches 0 or 2 for typeFlag 0 and
     * 1 for typeFlag 1.
     */
    public byte category;
    /**
     * Grid coordinates are bytes; the pixel coordinates are derived as grid × 16, e.g. column 5
     * gives pixel 80.
     */
    public byte gridX;
    public byte gridY;
    /** 像素坐标（格子坐标 × 16） */
    public int pixelX;
    public int pixelY;
    public byte facing;
    public int actionState;
    public boolean alive = true;
    public int offsetX = 0;
    public int offsetY = 0;
    public int frameIndex = 0;
    public int frameTimer = 0;
    /**
     * hp and mp are loaded from the save and never clamped here, while initStats resets the max
     * values; byte fields hold only -128 to 127.
     */
    public byte hp;
    public byte maxHp;
    public byte mp;
    public byte maxMp;
    public byte movePoints;
    public byte maxMovePoints;
    /**
     * Only 0, 1 and 2 are given stats by initStats; getClassName treats any value other than 0 and
     * 1 like 2.
     */
    public byte job;
    public byte rank;
    /**
     * Shared by all units: each readFrom overwrites it, so the last record read wins, and writeTo
     * writes the same value into every record.
     */
    public static byte teamPoints;
    public byte attack;
    /**
     * Shared like teamPoints, with the same last-record-wins rule on load; attribute code 7 reads
     * and adds to it.
     */
    public static byte teamBonus;
    public Player parent = null;
    public static byte[][] terrainGrid = null;
    public static byte phase;
    /**
     * While positive, initStats adds 2 to maxMovePoints after the rank and job table has set it.
     */
    public byte moveBuffTurns;
    public byte poisonTurns;
    /**
     * While positive, initStats adds 5 to attack after the table has set it.
     */
    public byte courageTurns;
    public byte shadowIndex;
    /**
     * Reached only through attribute code 16; writeTo does not save it, so a loaded unit starts at
     * 0.
     */
    public byte pose;
    /** 动画帧标志 0/1 */
    public int animFrame = 0;
    /** 区域标记覆盖的格子：左上角与宽高 */
    public int tileX;
    public int tileY;
    public int spanX;
    public int spanY;
    /** 前 6 名英雄各自的累计值，达到阈值时提升等阶 */
    public static byte[] actionCounts = { 0, 0, 0, 0, 0, 0 };
    /** 提升到等阶 1 的阈值 */
    public static final byte RANK_THRESHOLD_LOW = 10;
    /** 提升到等阶 2 的阈值 */
    public static final byte RANK_THRESHOLD_HIGH = 30;
    public String name;
    /** 当前选中的角色 */
    public static Player current;

    /**
     * 根据 ID 在当前列表中查找角色。
     * <p>在 players 队列中按 id 线性搜索角色。</p>
     *
     * @param id 要查找的角色 ID
     * @return 匹配的 {@link Player} 实例，未找到返回 null
     */
    public static Player getById(int id) {
        // Linear scan in list order; with duplicate ids the earliest unit in players wins.
        Enumeration e = players.elements();
        while (e.hasMoreElements()) {
            Player player = (Player) e.nextElement();
            if (player.id == id) {
                return player;
            }
        }
        return null;
    }

    /**
     * 根据位置和类型查找角色。
     * <p>
     * 从 players 队列中搜索 kind 为 0 且位于给定坐标的角色。
     * typeFlag 为 0 时匹配类别 0 或 2，为 1 时匹配类别 1。
     * </p>
     *
     * @param col       列坐标
     * @param row       行坐标
     * @param typeFlag  类型标记
     * @return 找到的 {@link Player}，若未找到返回 null
     */
    public static Player findByTypes(byte col, byte row, byte typeFlag) {
        Enumeration e = players.elements();
        while (e.hasMoreElements()) {
            Player player = (Player) e.nextElement();
            // Units whose kind is not 0 or that stand elsewhere are skipped before the category
            // test.
            if (player.kind != 0 || player.gridX != col || player.gridY != row) {
                continue;
            }
            // typeFlag 0 accepts category 0 or 2, so a category-1 unit on the same cell is passed
            // over and the scan continues.
            if ((player.category == 0 || player.category == 2) && typeFlag == 0) {
                return player;
            }
            if (player.category == 1 && typeFlag == 1) {
                return player;
            }
        }
        // Also reached for any typeFlag other than 0 or 1, since neither branch can then return.
        return null;
    }

    /**
     * 根据位置坐标查找角色。
     * <p>
     * 遍历全局角色列表，找到位于指定坐标且 kind 为 0 的角色。
     * </p>
     *
     * @param col 列坐标
     * @param row 行坐标
     * @return 找到的角色实例，未找到则返回 null
     */
    public static Player findByPosition(int col, int row) {
        Player result = null;
        Enumeration e = players.elements();
        while (e.hasMoreElements()) {
            Player player = (Player) e.nextElement();
            // Unlike findByTypes this ignores category, so the first kind-0 unit on the cell is
            // returned whatever side it is on.
            if (player.gridX == col && player.gridY == row && player.kind == 0) {
                result = player;
                break;
            }
        }
        return result;
    }

    /**
     * 从字节流读取单个角色对象。
     * <p>
     * 静态工厂方法，从 {@link java.io.DataInputStream} 中读取角色的属性信息，
     * 读取完成后关闭流，再按 ID 计算等阶、属性、动画索引和影子图片。
     * 读取出错时只打印错误，仍返回该对象。
     * </p>
     *
     * @param in 输入流
     * @return 新创建的 {@link Player}
     */
    public static Player readFrom(DataInputStream in) {
        // Kind 0 makes the loaded unit visible to the position lookups.
        Player player = new Player((byte) 0);
        try {
            // The read order must match writeTo field for field; one field out of place shifts
            // every later byte.
            player.id = in.readByte();
            player.spriteIndex = in.readByte();
            // Skips the placeholder string writeTo stores; name is never filled from the stream.
            in.readUTF();         // 不使用
            player.hp = in.readByte();
            player.maxHp = in.readByte();
            player.mp = in.readByte();
            player.maxMp = in.readByte();
            player.movePoints = in.readByte();
            player.maxMovePoints = in.readByte();
            player.job = in.readByte();
            player.rank = in.readByte();
            // Static: every record read replaces the shared value.
            teamPoints = in.readByte();
            player.attack = in.readByte();
            teamBonus = in.readByte();
            player.alive = in.readBoolean();
            player.gridX = in.readByte();
            player.gridY = in.readByte();
            player.category = in.readByte();
            player.facing = in.readByte();
            player.moveBuffTurns = in.readByte();
            player.poisonTurns = in.readByte();
            player.courageTurns = in.readByte();
            // The stream is closed right after one record.
            in.close();
            in = null;
            System.gc();
        } catch (Exception e) {
            // On a failed read the fields already read keep their values and the rest stay at
            // their defaults, and the derivation below still runs.
            System.out.println("error Player.fromByte: " + e);
        }
        // Must run before initStats, which picks stats from rank; e.g. hero id 2 with a counter of
        // 12 gets rank 1 here, so initStats gives job 0 rank 1 the values attack 20, max moves 8,
        // max mp 15 and max hp 85.
        applyTrainingBonus(player);
        initStats(player);
        // Uses the rank settled by the two calls above; setSizeClass then needs the spriteIndex
        // set here, so these two must stay in this order.
        setSpriteIndex(player);
        setSizeClass(player);
        return player;
    }

    /**
     * 根据累计值提升前 6 名英雄的等阶。
     *
     * @param player 角色实例
     */
    public static final void applyTrainingBonus(Player player) {
        // Only ids 1 to 6 have a counter, and id N uses slot N-1; other ids keep their rank.
        if (player.id < 1 || player.id > actionCounts.length) {
            // A negative id is rejected here too, so the array index below is always 0 to 5.
            return;
        }

        // Rank is only raised, never lowered: a counter below 10 keeps the rank read from the
        // save.
        if (actionCounts[player.id - 1] >= RANK_THRESHOLD_LOW) {
            player.rank = 1;
        }

        // Tested after the low threshold so a counter of 30 or more ends at rank 2; e.g. 25 gives
        // 1, 30 gives 2.
        if (actionCounts[player.id - 1] >= RANK_THRESHOLD_HIGH) {
            player.rank = 2;
        }
    }

    /** 根据动画索引设置影子图片编号 */
    public static final void setSizeClass(Player player) {
        // Indices 0 to 11 map in threes and 12 to 17 in pairs, e.g. 13 gives 4; any other index
        // leaves shadowIndex unchanged.
        if (player.spriteIndex >= 0 && player.spriteIndex <= 2) {
            player.shadowIndex = 0;
        } else if (player.spriteIndex >= 3 && player.spriteIndex <= 5) {
            player.shadowIndex = 1;
        } else if (player.spriteIndex >= 6 && player.spriteIndex <= 8) {
            player.shadowIndex = 2;
        } else if (player.spriteIndex >= 9 && player.spriteIndex <= 11) {
            player.shadowIndex = 3;
        } else if (player.spriteIndex >= 12 && player.spriteIndex <= 13) {
            player.shadowIndex = 4;
        } else if (player.spriteIndex >= 14 && player.spriteIndex <= 15) {
            player.shadowIndex = 5;
        } else if (player.spriteIndex >= 16 && player.spriteIndex <= 17) {
            player.shadowIndex = 6;
        }
    }

    /**
     * 根据角色 ID 初始化角色属性。
     * <p>
     * ID 大于 6 的角色类别设为 1；按 ID 确定职业和等阶，
     * 再按等阶和职业设置攻击、移动力上限、法力上限和体力上限。
     * </p>
     *
     * @param player 角色实例
     */
    public static final void initStats(Player player) {
        // Category 1 is the value findByTypes matches for typeFlag 1.
        if (player.id > 6) {
            player.category = 1;
        }
        // Ids 1 to 6 set only the job and keep the rank from the save and applyTrainingBonus; ids
        // 7 to 42 go in blocks of four, each fixing both rank and job.
        if (player.id == 1) {
            player.job = 0;
        } else if (player.id == 2) {
            player.job = 0;
        } else if (player.id == 3) {
            player.job = 0;
        } else if (player.id == 4) {
            player.job = 2;
        } else if (player.id == 5) {
            player.job = 1;
        } else if (player.id == 6) {
            player.job = 1;
        } else if (player.id > 6 && player.id < 11) {
            player.rank = 0;
            player.job = 0;
        } else if (player.id > 10 && player.id < 15) {
            player.rank = 0;
            player.job = 1;
        } else if (player.id > 14 && player.id < 19) {
            player.rank = 0;
            player.job = 2;
        } else if (player.id > 18 && player.id < 23) {
            player.rank = 1;
            player.job = 0;
        } else if (player.id > 22 && player.id < 27) {
            player.rank = 1;
            player.job = 1;
        } else if (player.id > 26 && player.id < 31) {
            player.rank = 1;
            player.job = 2;
        } else if (player.id > 30 && player.id < 35) {
            player.rank = 2;
            player.job = 0;
        } else if (player.id > 34 && player.id < 39) {
            player.rank = 2;
            player.job = 1;
        } else if (player.id > 38 && player.id < 43) {
            player.rank = 2;
            player.job = 2;
        } else if (player.id == 43) {
            player.rank = 1;
            player.job = 0;
        } else if (player.id == 44) {
            player.rank = 2;
            player.job = 2;
        } else if (player.id == 45) {
            player.rank = 2;
            player.job = 0;
        }
        // 按等阶和职业设置技能属性
        if (player.rank == 0) {
            if (player.job == 0) {
                player.attack = 15;
                player.maxMovePoints = 6;
                player.maxMp = 10;
                player.maxHp = 70;
            } else if (player.job == 1) {
                player.attack = 15;
                player.maxMovePoints = 6;
                player.maxMp = 10;
                player.maxHp = 60;
            } else if (player.job == 2) {
                player.attack = 10;
                player.maxMovePoints = 6;
                player.maxMp = 20;
                player.maxHp = 55;
            }
        } else if (player.rank == 1) {
            if (player.job == 0) {
                player.maxMovePoints = 8;
                player.attack = 20;
                player.maxMp = 15;
                player.maxHp = 85;
            } else if (player.job == 1) {
                player.maxMovePoints = 6;
                player.attack = 20;
                player.maxMp = 10;
                player.maxHp = 70;
            } else if (player.job == 2) {
                player.maxMovePoints = 8;
                player.attack = 12;
                player.maxMp = 30;
                player.maxHp = 65;
            }
        } else if (player.rank == 2) {
            if (player.job == 0) {
                player.maxMovePoints = 10;
                player.attack = 25;
                player.maxMp = 20;
                player.maxHp = 100;
            } else if (player.job == 1) {
                player.maxMovePoints = 8;
                player.attack = 25;
                player.maxMp = 15;
                player.maxHp = 80;
            } else if (player.job == 2) {
                player.maxMovePoints = 8;
                player.attack = 15;
                player.maxMp = 40;
                player.maxHp = 75;
            }
        }
        // The stats above reset 攻 and the move points, so the buffs still running put theirs back.
        if (player.courageTurns > 0) {
            player.attack += 5;
        }
        if (player.moveBuffTurns > 0) {
            player.maxMovePoints += 2;
        }
    }

    /**
     * 根据角色 ID 返回角色名称。
     *
     * @param id 角色 ID
     * @return 对应的角色名称，未知 ID 返回 "??"
     */
    public static String getRaceName(int id) {
        // Ids 7 to 42 reuse one name per job across the three rank blocks, so the name alone does
        // not show the rank; getClassName gives that from job and rank.
        if (id == 1) {
            return "\u4e9a\u745f";// 亚瑟
        } else if (id == 2) {
            return "\u52b3\u65af\u6d1b";// 劳斯洛
        } else if (id == 3) {
            return "\u6ce2\u5c14\u65af";// 波尔斯
        } else if (id == 4) {
            return "\u58a8\u6797";// 墨林
        } else if (id == 5) {
            return "\u6842\u59ae\u7ef4\u4e9a";// 桂妮维亚
        } else if (id == 6) {
            return "\u51ef\u8389";// 凯莉
        } else if (id > 6 && id < 11) {
            return "\u8428\u514b\u900a\u6218\u58eb";// 萨克逊战士
        } else if (id > 10 && id < 15) {
            return "\u8428\u514b\u900a\u730e\u624b";// 萨克逊猎手
        } else if (id > 14 && id < 19) {
            return "\u8428\u514b\u900a\u796d\u5e08";// 萨克逊祭师
        } else if (id > 18 && id < 23) {
            return "\u8428\u514b\u900a\u6218\u58eb";// 萨克逊战士
        } else if (id > 22 && id < 27) {
            return "\u8428\u514b\u900a\u730e\u624b";// 萨克逊猎手
        } else if (id > 26 && id < 31) {
            return "\u8428\u514b\u900a\u796d\u5e08";// 萨克逊祭师
        } else if (id > 30 && id < 35) {
            return "\u8428\u514b\u900a\u72c2\u6218\u58eb";// 萨克逊狂战士
        } else if (id > 34 && id < 39) {
            return "\u8428\u514b\u900a\u523a\u5ba2";// 萨克逊刺客
        } else if (id > 38 && id < 43) {
            return "\u8428\u514b\u900a\u5148\u77e5";// 萨克逊先知
        } else if (id == 43) {
            return "\u585e\u745e\u514b";// 塞瑞克
        } else if (id == 44) {
            return "\u745f\u8fea\u514b";// 瑟迪克
        } else if (id == 45) {
            return "\u585e\u745e\u514b";// 塞瑞克
        }
        return "??";
    }

    /**
     * 返回给定索引的下一个索引。
     *
     * @param index 当前索引
     * @return 0、1、3、4、6、7、9、10、12、14 返回加 1 的值，其余返回 17
     */
    public static int nextIndex(int index) {
        // Indices 0 to 11 form groups of three and 12 to 17 pairs, matching setSpriteIndex: inside
        // a group each index leads to the next, e.g. 3 gives 4, and 12 gives 13, the sprite
        // setSpriteIndex uses for ids 31 to 34.
        if (index == 0) {
            return 1;
        } else if (index == 1) {
            return 2;
        } else if (index == 3) {
            return 4;
        } else if (index == 4) {
            return 5;
        } else if (index == 6) {
            return 7;
        } else if (index == 7) {
            return 8;
        } else if (index == 9) {
            return 10;
        } else if (index == 10) {
            return 11;
        } else if (index == 12) {
            return 13;
        } else if (index == 14) {
            return 15;
        }

        // The last index of each group, and any index not listed, gives 17; e.g. 2, 5, 13 and 15
        // all return 17.
        return 17;
    }

    /** 根据角色 ID 和等阶设置动画索引 */
    public static void setSpriteIndex(Player player) {
        // For ids 1 to 6 any rank other than 0 or 1 takes the third sprite of the group, so an
        // out-of-range rank still gets an image.
        if (player.id == 1) {
            if (player.rank == 0) {
                player.spriteIndex = 0;
            } else if (player.rank == 1) {
                player.spriteIndex = 1;
            } else {
                player.spriteIndex = 2;
            }
        } else if (player.id == 2) {
            if (player.rank == 0) {
                player.spriteIndex = 3;
            } else if (player.rank == 1) {
                player.spriteIndex = 4;
            } else {
                player.spriteIndex = 5;
            }
        } else if (player.id == 3) {
            if (player.rank == 0) {
                player.spriteIndex = 3;
            } else if (player.rank == 1) {
                player.spriteIndex = 4;
            } else {
                player.spriteIndex = 5;
            }
        } else if (player.id == 4) {
            if (player.rank == 0) {
                player.spriteIndex = 9;
            } else if (player.rank == 1) {
                player.spriteIndex = 10;
            } else {
                player.spriteIndex = 11;
            }
        } else if (player.id == 5) {
            if (player.rank == 0) {
                player.spriteIndex = 6;
            } else if (player.rank == 1) {
                player.spriteIndex = 7;
            } else {
                player.spriteIndex = 8;
            }
        } else if (player.id == 6) {
            if (player.rank == 0) {
                player.spriteIndex = 6;
            } else if (player.rank == 1) {
                player.spriteIndex = 7;
            } else {
                player.spriteIndex = 8;
            }
        } else if (player.id > 6 && player.id < 11) {
            player.spriteIndex = 12;
        } else if (player.id > 10 && player.id < 15) {
            player.spriteIndex = 14;
        } else if (player.id > 14 && player.id < 19) {
            player.spriteIndex = 16;
        } else if (player.id > 18 && player.id < 23) {
            player.spriteIndex = 12;
        } else if (player.id > 22 && player.id < 27) {
            player.spriteIndex = 14;
        } else if (player.id > 26 && player.id < 31) {
            player.spriteIndex = 16;
        } else if (player.id > 30 && player.id < 35) {
            player.spriteIndex = 13;
        } else if (player.id > 34 && player.id < 39) {
            player.spriteIndex = 15;
        } else if (player.id > 38 && player.id < 43) {
            player.spriteIndex = 17;
        } else if (player.id == 43) {
            player.spriteIndex = 12;
        } else if (player.id == 44) {
            player.spriteIndex = 17;
        } else if (player.id == 45) {
            player.spriteIndex = 13;
        }
    }

    /**
     * 根据职业和等阶返回职业名称。
     *
     * @param player 角色实例
     * @return 职业名称
     */
    public static String getClassName(Player player) {
        // Three names per job, chosen by rank; any rank other than 0 or 1 gets the third name.
        if (player.job == 0) {
            if (player.rank == 0) {
                return "\u9a91\u58eb";// 骑士
            } else if (player.rank == 1) {
                return "\u9a91\u58eb\u957f";// 骑士长
            }
            return "\u5723\u9a91\u58eb";// 圣骑士
        } else if (player.job == 1) {
            if (player.rank == 0) {
                return "\u6e38\u4fa0";// 游侠
            } else if (player.rank == 1) {
                return "\u963b\u51fb\u624b";// 阻击手
            }
            return "\u795e\u5f13\u624b";// 神弓手
        } else if (player.rank == 0) {
            return "\u50e7\u4fa3";// 僧侣
        } else if (player.rank == 1) {
            return "\u8d24\u8005";// 贤者
        }
        return "\u5723\u8005";// 圣者
    }

    /**
     * 将角色对象写入字节输出流。
     * <p>
     * 静态方法，将角色的属性数据按 {@link #readFrom} 的顺序写入
     * {@link java.io.DataOutputStream}。
     * </p>
     *
     * @param out    输出流
     * @param player 要写入的角色
     */
    public static void writeTo(DataOutputStream out, Player player) {
        try {
            // Must stay in step with readFrom, which reads these fields in this exact order.
            out.writeByte(player.id);
            out.writeByte(player.spriteIndex);
            // One-space placeholder that readFrom reads and throws away.
            out.writeUTF(" ");
            out.writeByte(player.hp);
            out.writeByte(player.maxHp);
            out.writeByte(player.mp);
            out.writeByte(player.maxMp);
            out.writeByte(player.movePoints);
            out.writeByte(player.maxMovePoints);
            out.writeByte(player.job);
            out.writeByte(player.rank);
            // The shared static value goes into every record, so all records of one save carry the
            // same number.
            out.writeByte(teamPoints);
            out.writeByte(player.attack);
            out.writeByte(teamBonus);
            out.writeBoolean(player.alive);
            out.writeByte(player.gridX);
            out.writeByte(player.gridY);
            out.writeByte(player.category);
            out.writeByte(player.facing);
            out.writeByte(player.moveBuffTurns);
            out.writeByte(player.poisonTurns);
            out.writeByte(player.courageTurns);
        } catch (Exception e) {
            // A failure after some fields leaves a partial record in the stream; the stream is not
            // closed here.
            System.out.println("error Player.toByte: " + e);
        }
    }

    /**
     * 从输入流读取所有角色数据。
     * <p>
     * 先读取数量，再连续调用 {@link #readFrom} 读取相应数量的角色，
     * 放入一个新的 Vector 中返回。
     * </p>
     *
     * @param in 输入字节流
     * @return 包含所有读取到的角色的 Vector
     */
    public static Vector readAll(InputStream in) {
        int playerCount = 32;
        Vector result = new Vector();
        try {
            DataInputStream dis = new DataInputStream(in);
            // The count is one signed byte, so a negative count reads no units.
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                result.addElement(readFrom(dis));
            }
            dis.close();
            in.close();
            in = null;
            dis = null;
            System.gc();
        } catch (Exception e) {
            // On failure the units read so far are still returned.
            System.out.println("error fromStream: " + e);
        }
        return result;
    }

    /**
     * 设置当前角色。
     * <p>
     * 将指定角色设为当前操作的角色，
     * 同时把默认位置更新为该角色的当前坐标。
     * </p>
     *
     * @param player 要设置为当前角色的实例
     */
    public static void setCurrent(Player player) {
        // player must not be null, because its position is copied at once.
        current = player;
        cursor.gridX = current.gridX;
        cursor.gridY = current.gridY;
        // Shifting by 4 multiplies by 16, the tile size: grid 3 becomes pixel 48.
        cursor.pixelX = (cursor.gridX << 4);
        cursor.pixelY = (cursor.gridY << 4);
    }

    /**
     * 设置默认位置坐标。
     * <p>
     * 将默认位置设置为指定的列行坐标，
     * 同时清除当前选中角色。
     * </p>
     *
     * @param col 列坐标
     * @param row 行坐标
     */
    public static void setCurrentPosition(byte col, byte row) {
        // Clearing current makes getCurrentX and getCurrentY fall back to cursor.
        current = null;
        // Same tile arithmetic as setCurrent, e.g. column 7 gives pixel 112.
        cursor.gridX = col;
        cursor.gridY = row;
        cursor.pixelX = (cursor.gridX << 4);
        cursor.pixelY = (cursor.gridY << 4);
    }

    /**
     * 获取当前角色或默认位置的像素 X 坐标。
     * <p>
     * 如果 current 非空则返回当前角色的像素 X；
     * 否则返回默认位置的像素 X。
     * </p>
     *
     * @return 像素 X 坐标
     */
    public static int getCurrentX() {
        // Uses cursor while no player is selected.
        return (current != null) ? current.pixelX : cursor.pixelX;
    }

    /**
     * 获取当前角色或默认位置的像素 Y 坐标。
     * <p>
     * 如果 current 非空则返回当前角色的像素 Y；
     * 否则返回默认位置的像素 Y。
     * </p>
     *
     * @return 像素 Y 坐标
     */
    public static int getCurrentY() {
        // Mirrors getCurrentX: the selected unit if any, else the cursor.
        return (current != null) ? current.pixelY : cursor.pixelY;
    }

    /**
     * 构造函数。
     *
     * @param kind 实体类型
     */
    public Player(byte kind) {
        // readFrom passes 0 so loaded units can be found by position; cursor is built with
        // ROLE_ARCHER.
        this.kind = kind;
    }

    /**
     * 按属性编号读取角色属性。
     * @param id 角色的 ID
     * @param propId 属性编号 0~16
     * @return 属性值；8 号返回 alive 为 true 时 0 否则 1；
     *         找不到角色或属性编号未定义时返回 999
     */
    public static int getAttribute(int id, int propId) {
        // Codes 0 and 7 read shared values, yet an existing id is still required.
        Player player = getById(id);
        if (player == null) {
            return 999;
        }
        // 999 cannot be a real field value, since every field returned is a byte (-128 to 127) or
        // a flag.
        switch (propId) {
            case 0:
                return teamPoints;
            case 1:
                return player.hp;
            case 2:
                return player.mp;
            case 3:
                return player.movePoints;
            case 4:
                return player.job;
            case 5:
                return player.rank;
            case 6:
                return player.attack;
            case 7:
                return teamBonus;
            // Inverted: 0 means alive and 1 means not alive.
            case 8:
                return player.alive ? 0 : 1;
            case 9:
                return player.facing;
            case 10:
                return player.maxHp;
            case 11:
                return player.maxMp;
            case 12:
                return player.maxMovePoints;
            case 13:
                return player.gridX;
            case 14:
                return player.gridY;
            case 15:
                return player.spriteIndex;
            case 16:
                return player.pose;

            // Codes outside 0 to 16 give the same 999 as an unknown id.
            default:
                return 999; // 未定义属性
        }
    }

    /**
     * 按属性编号修改角色属性。
     * <p>编号 0~7 在原值上加 value；8 号 value 为 1 时 alive 设为 false，否则为 true；
     * 9~16 直接设为 value，13、14 同时更新像素坐标。</p>
     * @param id 角色的 ID
     * @param propId 属性编号 0~16
     * @param value   要添加或设置的值
     * @return        True 表示操作成功, False 表示找不到角色或属性编号未定义
     */
    public static boolean setAttribute(int id, int propId, int value) {
        // A missing id returns false before any change, including for the shared codes 0 and 7.
        Player player = getById(id);
        if (player == null) {
            return false;
        }
        switch (propId) {
            // Changes the value shared by every unit, not just the one named by id.
            case 0:
                teamPoints += value;
                break;
            case 1:
                // Codes 0 to 7 add to the field; compound assignment narrows to byte without
                // error, e.g. hp 120 plus 10 becomes -126.
                player.hp += value;
                break;
            case 2:
                player.mp += value;
                break;
            case 3:
                player.movePoints += value;
                break;
            case 4:
                player.job += value;
                break;
            case 5:
                player.rank += value;
                break;
            case 6:
                player.attack += value;
                break;
            case 7:
                teamBonus += value;
                break;
            // Only exactly 1 clears alive; any other value, such as 0 or 2, sets it back to true.
            case 8:
                if (value == 1) {
                    player.alive = false;
                } else {
                    player.alive = true;
                }
                break;
            // Codes 9 to 16 replace the field, and the byte cast keeps the low 8 bits, e.g. 200
            // becomes -56.
            case 9:
                player.facing = (byte) value;
                break;
            case 10:
                player.maxHp = (byte) value;
                break;
            case 11:
                player.maxMp = (byte) value;
                break;
            case 12:
                player.maxMovePoints = (byte) value;
                break;
            case 13:
                // The pixel coordinate is updated with the grid so drawing and getCurrentX stay in
                // step with the new cell.
                player.gridX = (byte) value;
                // 同时更新像素坐标
                player.pixelX = (player.gridX << 4);
                break;
            case 14:
                player.gridY = (byte) value;
                // 同时更新像素坐标
                player.pixelY = (player.gridY << 4);
                break;
            case 15:
                player.spriteIndex = (byte) value;
                break;
            case 16:
                player.pose = (byte) value;
                break;
            default:
                // 未定义的属性，不改变任何值
                return false;
        }

        // Any defined code reports success, even when the value leaves the field unchanged.
        return true; // 修改成功
    }

}
