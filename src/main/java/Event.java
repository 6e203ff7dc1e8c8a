/*
 * Runs a queue of scripted game events and steps each one a frame at a time. Events come from
 * 10-byte records read by loadAll and fromBytes, or are built in code by other handlers. dispatch
 * picks a handler by type. Each handler first counts delay down to zero, then acts on Player units
 * and Player's static fields, and adds the event to finished when it is done. Handlers append
 * follow-up events to the shared events vector with staggered delays to order visual effects.
 * Large delays hold events back until a check, choice or turn handler subtracts its block offset,
 * and open prompts freeze counting delays until Player.confirmed is set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds one event's raw record fields plus the members loadFields maps them into, so a single
 * class serves every type; which members matter depends on type.
 */
public class Event {

    // events waiting to run
    public static Vector events = new Vector();

    // events that have completed and are to be removed
    public static Vector finished = new Vector();

    /**
     * Chooses the handler in dispatch and the field mapping in loadFields; holds an OP_ code or,
     * for execute, an ACT_ code.
     */
    public byte type;

    /**
     * Frames left before the event acts; each dispatch lowers it by one and does nothing else
     * while it is positive. The prompt hold loops add one back to delays from 1 to 9999, and check
     * handlers subtract their mark, so the value also says which block an event belongs to.
     */
    public int delay;

    // raw record fields, interpreted per event type
    private short value;
    /**
     * Raw bytes kept after loading, whose meaning depends on type: a unit id for blink, a table
     * for set-attribute, an option count for choice, a turn limit for turn checks.
     */
    private byte tileId;
    private byte arg;
    private byte count;
    private byte packed;

    /**
     * Unit acted upon: blinked, selected, made current in dialogue, or the destination for
     * runFocusOn.
     */
    public Player target = null;
    /**
     * Countdown read per type: move length, blink length, dialogue or sentence length, wait length
     * or tile-effect lifetime.
     */
    public int duration   = 0;
    /**
     * Reused per-frame counter: frame within a tile for moves, index into offsets for floats,
     * blink phase, and the ten-frame pose countdown in dialogue.
     */
    public int stepIndex  = 0;

    /**
     * pixelY deltas that runFloat applies one per frame; they sum to zero (-5-3-1+0+0+1+3+5+0+0),
     * so a floated unit rises and comes back to its start row after ten frames.
     */
    public static final int[] offsets = {-5,-3,-1,0,0,1,3,5,0,0};

    // movement
    private int steps;
    /**
     * Frame index within a tile at which the grid position changes.
     */
    private int halfSteps;
    /**
     * Frames spent per tile; stepIndex wraps back to 0 when it reaches this.
     */
    private int stepsPer;
    /**
     * Pixels moved each frame, 16 being one tile.
     */
    private int stepSize;
    /**
     * Tiles added to the grid position on the halfway frame.
     */
    private int remainder;

    /**
     * Unit moved, floated, speaking, or casting in execute; execute also reads actor.parent as the
     * unit its effect lands on.
     */
    public Player actor = null;

    /**
     * Move direction; values outside 0 to 3 move nothing in stepMove but the move still counts
     * down.
     */
    private byte direction;

    // whether the event has done its one-time setup
    private int started = 0;

    // tile area
    public int tileX;
    public int tileY;
    public int spanY;
    public int spanX;

    /**
     * Sprite index given to the area unit runSpawnTile creates; loadFields sets none, so loaded
     * tile effects use 8.
     */
    public byte flag = 8;

    // delay offset of the events released when a check succeeds
    private int mark;

// <OP Code>
    public static final byte OP_BLINK = 1;
    /**
     * Type codes from a record's first byte; dispatch has no case for 8, 9, 11 or 15, so an event
     * of such a type does nothing when dispatched.
     */
    public static final byte OP_TURN = 2;
    public static final byte OP_SPAWN = 3;
    public static final byte OP_SELECT = 4;
    public static final byte OP_SET_POSITION = 5;
    public static final byte OP_FOCUS_MOVE = 6;
    public static final byte OP_BLOCK = 7;
    public static final byte OP_ACT = 10;
    public static final byte OP_ATTACK_ALT = 12;
    public static final byte OP_MOVE_REMOVE = 13;
    public static final byte OP_CHOICE = 14;
    public static final byte OP_CHECK_VALUE = 16;
    public static final byte OP_SET_ATTRIBUTE = 17;
    public static final byte OP_SENTENCE = 18;
    public static final byte OP_SPAWN_TILE = 19;
    public static final byte OP_CHECK_TILE_IN = 20;
    public static final byte OP_ADJACENT = 21;
    public static final byte OP_CHECK_TURN = 22;
    public static final byte OP_SET_WAIT = 23;
    public static final byte OP_FOCUS_ON = 24;
    public static final byte OP_SET_GOAL = 25;
    public static final byte OP_PROMOTE = 26;
//  <\OP Code> 

//  <ACTS_ID>
    public static final byte ACT_100 = 100;
    /**
     * All ACT codes go from dispatch to execute, together with OP_ACT and OP_ATTACK_ALT; each
     * selects one cast effect there.
     */
    public static final byte ACT_101 = 101;
    public static final byte ACT_102 = 102;
    public static final byte ACT_103 = 103;
    public static final byte ACT_104 = 104;
    public static final byte ACT_105 = 105;
    public static final byte ACT_106 = 106;
    public static final byte ACT_107 = 107;
    public static final byte ACT_108 = 108;
    public static final byte ACT_109 = 109;
//  <//ACTS_ID> 
    
    public static void save(DataOutputStream s, Event e) {
        // Writes the layout fromBytes reads: type, delay and value as 16-bit big-endian, four raw
        // bytes, then a zero pad, 10 bytes in all. Only raw fields are written, so target,
        // duration or tileX come back on load only as far as loadFields rebuilds them, and delay
        // keeps its low 16 bits. Errors are printed and swallowed.
        try {
            s.writeByte(e.type);

            s.writeShort(e.delay);

            s.writeShort(e.value);
    
            s.writeByte(e.tileId);
        
            s.writeByte(e.arg);

            s.writeByte(e.count);

            s.writeByte(e.packed);
                
            s.writeByte(0);
        }
        catch(Exception ex) { System.out.println("error Player.toByte: " + ex); }
        
    }
  
   
    /**
     * Builds an event from one record; b needs at least 10 bytes or arraycopy throws. The type
     * comes from b[0] and the next nine bytes go to loadFields, which reads eight of them and
     * leaves the pad.
     */
    public static 
    Event
    fromBytes(byte[] b) {
        
        Event e = null;
        
// first byte is the event type
        byte objType = b[0];
        
        try {

            // Delay and duration start at 0; loadFields overwrites delay, and duration only for
            // the types it maps.
            e  = new Event(objType, 0, 0);

        } catch (Exception ex) { 
        
            System.out.println("BUG: classList newInstane " + ex);
        }
        
        byte[] vals = new byte[9];
        
        System.arraycopy(b, 1, vals, 0, vals.length);
        
        // With nine bytes supplied, the eight reads in loadFields always have data, so its result
        // is not checked.
        loadFields(vals, e);
        
        return e;
    }
    
    /**
     * Advances e by one frame. Most handlers are static and take the event; the ACT codes, OP_ACT
     * and OP_ATTACK_ALT go to the instance method execute with the event's own type. A type with
     * no case passes through untouched.
     */
    public static void
    dispatch(Event e) {
        
        switch(e.type) {
            case OP_BLOCK:   
                runDialogue(e);
                break;                
            case OP_TURN:
                // stepMove's result is not needed here; it adds the event to finished itself.
                stepMove(e);
                
                break;
                
            case OP_BLINK:        
                runBlink(e);
                break;
            
            case OP_SPAWN:
                runFloat(e);
                break;
                
            case OP_SELECT:        
                runSelect(e);
                break;
    
            case OP_FOCUS_MOVE:
                runFocusMove(e);
                break;
            case OP_SET_POSITION:
                runSetPosition(e);
                break;

            case OP_ACT:
            case OP_ATTACK_ALT:
            case ACT_100:
            case ACT_101:
            case ACT_102: 
            case ACT_103:
            case ACT_104:
            case ACT_105:
            case ACT_106:
            case ACT_107:
            case ACT_108:
            case ACT_109:

                
                e.execute(e.type);
                
                break;
            case OP_MOVE_REMOVE:
                runMoveThenRemove(e);
                
                break;

            case OP_CHOICE:
                runChoice(e);
                break;

            case OP_CHECK_VALUE:
                runCheckValue(e);
                break;

            case OP_SET_ATTRIBUTE:
                runSetAttribute(e);
                break;
                
            case OP_SENTENCE:
                runSentence(e);
                break;

            case OP_SPAWN_TILE:
                runSpawnTile(e);
                break;

            case OP_CHECK_TILE_IN:
                runCheckTileIn(e);
                break;
                
            case OP_ADJACENT:
                runAdjacent(e);
                break;
                
            case OP_CHECK_TURN:
                runCheckTurn(e);
                break;

            case OP_SET_WAIT:
                runSetOutcome(e);
                break;

            case OP_FOCUS_ON:
                runFocusOn(e);
                break;

            case OP_SET_GOAL:
                runSetGoal(e);
                break;
                    
            case OP_PROMOTE:
                runPromote(e);
                break;
        }
    }
    
    
    /**
     * Reads delay and value as big-endian shorts, then tileId, arg, count and packed, in the order
     * save writes them, then copies them into members per type. A read error returns false before
     * any mapping; the streams are closed either way. Unit ids pass through Player.getById, so
     * target or actor holds whatever that returns for the id.
     */
    public static boolean loadFields(byte[] vals, Event newObj) {

        Event e = newObj;

        ByteArrayInputStream bais = null;
        DataInputStream s  = null;

        try {
            bais = new ByteArrayInputStream(vals);
            s = new DataInputStream(bais);

            e.delay = s.readShort();
            e.value = s.readShort();
            e.tileId = s.readByte();
            e.arg = s.readByte();
            e.count = s.readByte();
            e.packed = s.readByte();
        }
        catch (Exception ex) { 

            return false;
        }
        finally {
            try {
                if (s != null)
                    s.close();
            }
            catch (Exception ex) {}
            try {
                if (bais != null)
                    bais.close();
            }
            catch (Exception ex) {}
        }

// map the raw fields to members by event type
        switch (e.type) {
            // Blink: value is the frame count and tileId the unit to flash.
            case OP_BLINK:
                e.duration = e.value;
                e.target = Player.getById(e.tileId);
                break;
            // Moves: value is frames, tileId the unit, arg the direction, count the tiles.
            // computeSteps runs last because it derives per-frame pixels and the halfway frame
            // from steps and duration.
            case OP_TURN:
            case OP_FOCUS_MOVE:
            case OP_MOVE_REMOVE:
                e.duration = e.value;
                e.actor = Player.getById(e.tileId);
                e.direction = e.arg;
                e.steps = e.count;
                computeSteps(e);
                break;
            case OP_SELECT:
                e.target = Player.getById(e.tileId);
                break;
                
            // Area check: value is the block to release, arg and count the top-left tile; tileId,
            // the unit tested, is read later by the handler.
            case OP_CHECK_TILE_IN:                                
                e.mark = e.value;
                e.tileX = e.arg;
                e.tileY = e.count;
// packed holds width * 10 + height
                byte packedV = e.packed;
                // Example: packed 23 gives spanX 2 and spanY 3.
                e.spanX = packedV / 10;
                e.spanY = packedV % 10;

                break;
            // Dialogue: tileId is the unit made current and arg the speaker; if both are found
            // runDialogue uses speaker mode, otherwise message-only mode.
            case OP_BLOCK:
                e.duration = e.value;
                e.target = Player.getById(e.tileId);
                e.actor = Player.getById(e.arg);
                
                break;

            // Each check or choice keeps only value as its block offset; its other raw bytes are
            // read by its handler directly.
            case OP_CHOICE:
                e.mark = e.value;
                break;
                
            case OP_CHECK_VALUE:
                e.mark = e.value;
                break;
                
            case OP_ADJACENT:
                e.mark = e.value;
                break;
                
            case OP_CHECK_TURN:
                e.mark = e.value;
                break;
                
            case OP_SET_WAIT:
                // any nonzero value means a 12-frame wait; the value itself goes to outcome when
                // the wait ends.
                if (e.value != 0) {
                    e.duration = 12;
                }
                else {
                    e.duration = 0;
                }
                break;

            // Destination unit for the L-shaped cursor move.
            case OP_FOCUS_ON:
                e.target = Player.getById(e.tileId);
                break;
                
            // Attacks: tileId is the caster and arg a direction; execute itself reads actor.facing
            // and actor.parent.
            case OP_ACT:
            case OP_ATTACK_ALT:
                e.actor = Player.getById(e.tileId);
                e.direction = e.arg;
                break;
                
            // Sentence: value is frames and tileId the speaking unit.
            case OP_SENTENCE:
                e.duration = e.value;
                e.actor = Player.getById(e.tileId);
                
                break;
                
            // Tile effect: tileId and arg are the top-left tile, count and packed the width and
            // height, value the lifetime.
            case OP_SPAWN_TILE:
                e.duration = e.value;
                e.tileX = e.tileId;
                e.tileY = e.arg;
                e.spanX = e.count;
                e.spanY = e.packed;
            default:
                break;
        }
        
        return true;
    }
    
    
    /****************************
     ******* Blink counter
     ****************************/
    private static void runBlink(Event e) {

        // While delayed it only counts down, and finishes early without touching the target if
        // duration is already 0 or less.
        if (e.delay > 0) {            
            e.delay--;

            if (e.duration <= 0) {
                finished.addElement(e);
            }

            return;
        }
        
        // stepIndex goes from 0 to -1 (hidden), then to -2, which resets to 0 (shown), so
        // target.alive alternates each frame. Example, duration 4: hidden, shown, hidden, then on
        // the fourth frame duration reaches 0 and the target is forced visible before finishing.
        e.duration--;

        e.stepIndex--;
        if (e.stepIndex < -1) {            
            e.stepIndex = 0;
        }
        
        if (e.stepIndex < 0) {
            e.target.alive = false;
        }
        else {
            e.target.alive = true;
        }

        if (e.duration <= 0) {
            e.target.alive = true;            
            finished.addElement(e);
            return;
        }
        
        if (e.duration <= 0) {
            finished.addElement(e);
        }
        return;
        
    }

/***************************
 ********* Floating effect
 ***************************/
    private static void runFloat(Event e) {
        
        // actor must be set by the creator; loadFields maps nothing for this type.
        if (e.delay > 0) {
             e.delay--;
             return;
        }

        // A stepIndex already at or past the table end finishes without removing the actor.
        if (e.stepIndex >= offsets.length) {
            
            finished.addElement(e);
            return;
        }


        // The actor becomes visible on its first float frame, so tips created with alive false
        // stay hidden through the delay.
        e.actor.alive = true;
        
        e.actor.pixelY += offsets[e.stepIndex];
        
        e.stepIndex++;
        
        // After the tenth offset the actor leaves Player.players, so a floated unit exists only
        // for its float.
        if (e.stepIndex >= offsets.length) {
            Player.players.removeElement(e.actor);
            finished.addElement(e);
            return;
        }
    }
        
    /****************************
     ********** Move
     ***************************/
    
// splits the move of steps tiles over duration frames
    public static 
    void
    computeSteps(Event e) {
        
        // Zero tiles: stepSize is 0, and stepIndex, wrapping to 0 after every frame, never reaches
        // the halfway index 1, so the unit only turns and animates for duration frames.
        if (e.steps == 0) {
            e.stepIndex = 0;
            e.halfSteps = 1;
            e.stepsPer = 1;
            e.stepSize = 0;
            e.remainder = 0;
            return;
        }
        
// more tiles than frames: several tiles per frame
        if (e.steps > e.duration) {

            // Example: 6 tiles in 3 frames gives 96/3 = 32 pixels and a remainder of 2 tiles per
            // frame; with stepsPer 1 and halfSteps 0 the grid jumps on every frame, 3 × 2 = 6
            // tiles. duration must be positive here, since dividing by 0 throws
            // ArithmeticException.
            e.stepSize = (e.steps * 16) / e.duration;
            
            e.stepsPer  = 1;
            e.halfSteps = 0;
            e.stepIndex   = 0;
                        
            e.remainder = e.steps / e.duration;

            
            return;
        }

// trim the duration to a multiple of the steps
        if ((e.duration % e.steps) != 0) {
            // Example: 10 frames for 3 tiles trims to 9.
            e.duration = e.duration - (e.duration % e.steps);
        }
        if (e.duration < e.steps) {
            e.duration = e.steps;
        }
        
        e.stepIndex = 0;
        // Example: 2 tiles over 8 frames gives stepsPer 4, halfSteps 2 and stepSize 4, so each
        // tile takes 4 frames of 4 pixels and the grid moves on the third frame of each tile.
        e.stepsPer = e.duration / e.steps;
        // the grid position changes halfway through each tile
        e.halfSteps = e.stepsPer >> 1;
        e.stepSize = 16 / e.stepsPer;        
        e.remainder = 1;
        
        return;
    }
    
    /**
     * Moves actor by one frame and returns true on the frame the event finishes; used directly for
     * OP_TURN and inside runMoveThenRemove and runFocusMove.
     */
    private static boolean stepMove(Event e) {
    
        // A move with no frames left finishes at once without moving.
        if (e.duration <= 0) {
            finished.addElement(e);
            return true;
        }
        
        if (e.delay > 0) {
             e.delay--;
             if (e.duration <= 0) {
                 finished.addElement(e);
                 return true;
             }
             return false;
        }
        
        // facing keeps the last direction moved. Direction 0 is up, 1 right, 2 down and 3 left.
        e.actor.facing = e.direction;
        // Pixels change every frame, but the grid only when stepIndex equals halfSteps, so the
        // grid cell switches once the sprite is halfway across; up and left subtract.
        switch(e.direction) {
            case 0:
                e.actor.pixelY = e.actor.pixelY - e.stepSize;  
                if (e.stepIndex == e.halfSteps) {
                    e.actor.gridY -= e.remainder;
                } 
                break;
            case 1:
                e.actor.pixelX = e.actor.pixelX + e.stepSize;
                if (e.stepIndex == e.halfSteps) {                                    
                    e.actor.gridX += e.remainder;
                }
                break;
            case 2:
                e.actor.pixelY = e.actor.pixelY + e.stepSize;
                if (e.stepIndex == e.halfSteps)
                    e.actor.gridY += e.remainder;
                break;
            case 3:
                e.actor.pixelX = e.actor.pixelX - e.stepSize;
                if (e.stepIndex == e.halfSteps)
                    e.actor.gridX -= e.remainder;
                break;
        }
            
        // Wrapping at stepsPer makes the halfway test fire once per tile.
        e.stepIndex ++;

        if (e.stepIndex >= e.stepsPer) {
            e.stepIndex = 0;
        }


        e.duration--;
// walking animation frame toggles every second frame
        if (((e.duration & 1) == 0) && (e.actor.kind == 0)) {
            
            // units of kind 0 flip animFrame every second frame while walking.
            e.actor.animFrame = 1 - e.actor.animFrame;
        }
        
        if (e.duration <= 0) {
            finished.addElement(e);
            return true;
        }
        
        return false;
        
    }
    
    /***************************
     ******** Move, then remove the unit
     ***************************/
    private static void runMoveThenRemove(Event e) {
        
        // Removes the moved unit from Player.players only on the completing frame; execute uses
        // this for projectiles.
        if (stepMove(e)) {
            Player.players.removeElement(e.actor);
        }
    }
    
    /***************************
     ********** Focus, then move
     **************************/
    private static void runFocusMove(Event e) {        

        if (e.delay > 0) {
             e.delay--;
             if (e.duration <= 0) {
                 finished.addElement(e);
             }
             
             return;
        }

        // On its first active frame only, calls Player.setCurrentPosition with the current unit's
        // grid cell; started keeps this from repeating while the move continues.
        if (e.started == 0) {
            if (Player.current != null) {
                Player.setCurrentPosition(Player.current.gridX, Player.current.gridY);
            }
            
            e.started = 1;
        }
        
        // stepMove adds the event to finished when the move ends.
        stepMove(e);

    }
    
/***************************
 ******** Select unit
 ***************************/
    private static void runSelect(Event e) {
        
        // After the delay, passes target to Player.setCurrent and finishes in the same frame.
        if (e.delay > 0) {
            e.delay--;
            return;
        }

        Player.setCurrent(e.target);
        
        finished.addElement(e);
    
    }

/***************************
 ******** Set position
 ***************************/
    private static final int casePriority = 1;
    /**
     * loadFields has no mapping for this type, so tileId and arg are read directly as the x and y
     * given to Player.setCurrentPosition.
     */
    private static void runSetPosition(Event e) {
        
        if (e.delay > 0) {
            e.delay--;
            return;
        }

        byte _tX = e.tileId;               
        byte _tY = e.arg;

        Player.setCurrentPosition(_tX, _tY);
        
        finished.addElement(e);
    }

/***************************
 ******** Dialogue
 ***************************/
    private static void runDialogue(Event e) {
    
        // Speaker mode runs until confirmed is set; message-only mode runs for a counted number of
        // frames.
        if (e.delay > 0) {
            e.delay--;
            return;
        }

        // Each active frame makes target the current unit and flips its animFrame.
        if (e.target != null) {
            Player.current = e.target;
            e.target.animFrame = 1 - e.target.animFrame;
        }

        if (e.actor != null) {
            Player.messagePlayer = e.actor;
        }


        // message-only mode with no target or actor. It ends when duration reaches 1 or less, so
        // duration 20 shows for 19 frames.
        if ((e.target == null) || (e.actor == null)) {
        
            Player.dialogueHasSpeaker = false;
            e.duration--;

            if (e.duration <= 1) {
                e.actor = null;
                Player.messagePlayer = null;
                finished.addElement(e);
            }

            return;
        }
        
 
    	Player.dialogueHasSpeaker = true;   
        Player.bobbingId = e.target.id;

        // stepIndex counts 10 frames down, so target.pose flips every 10 frames. target.animFrame
        // above flips on every frame.
        if (e.stepIndex == 0) {
            e.stepIndex = 10;
        
            if (e.target.pose == 0) {
                e.target.pose = 1;
            } 
            else {
                e.target.pose = 0;
            }
        }
        
        e.stepIndex--;
        

// wait until confirmed is set, holding the other pending events back
        if (!Player.confirmed) {            
            Player.promptOpen = true;

            // Adds one back to every delay from 1 to 9999, cancelling the one its own handler
            // takes this frame whether it runs before or after this one, so pending events freeze.
            // Running events at delay 0 and delays of 10000 or more keep going.
            Enumeration en = events.elements();
            Event nextE = null;
            while(en.hasMoreElements()) {
                nextE = (Event)en.nextElement();
                if ((nextE.delay >= 10000) || (nextE.delay <= 0)) continue;
                nextE.delay++;
            }            
            return;
        }

        // confirmed has been seen; clear the selection and every shared flag so the next blocking
        // event starts fresh.
        e.actor = null;
        Player.messagePlayer = null;
        
        Player.promptOpen = false;
        Player.confirmed = false;
        Player.dialogueLine = 0;
        Player.bobbingId = 0;
        // target is non-null here, since a null target returns through the message-only branch.
        e.target.pose = 0;


        finished.addElement(e);

        return;
    }


    /**
     * Carries out a cast or attack by actor onto actor.parent once the delay ends and queues its
     * visual events. A shared tail then queues floating text and a blink on actor.parent plus a
     * set-attribute event, and finishes. ACT_101 and ACT_104 return early after queuing OP_ACT or
     * OP_ATTACK_ALT events that run the tail themselves. Every case except OP_ACT and
     * OP_ATTACK_ALT spends mp.
     */
    public void execute(byte type) {

      if (delay > 0) {
          delay--;
          return;
      }

   // actor must be set; its pose is raised for the cast.
   actor.pose = 1;
      
      int pos = 0;

      // Delay of the shared tail; ACT_107 and ACT_109 push it past their staggered hits.
      int casterDelay = 0;
      String _msg = "";
      switch(type) {
      case OP_ACT:

    // A 1x1 tile effect on actor.parent's cell lasting 8 frames with sprite 0.
    Event xz_bomb = new Event(OP_SPAWN_TILE, 0, 8);
    xz_bomb.tileX = this.actor.parent.gridX;
    xz_bomb.tileY = this.actor.parent.gridY;

    xz_bomb.spanX = 1;
    xz_bomb.spanY = 1;
    xz_bomb.flag = 0;

    // the damage is attack less damageRoll.
    actor.parent.hp -= this.actor.attack - Player.damageRoll;
    // _msg repeats the amount, so attack 30 with damageRoll 5 takes 25 hp and the text ends in 25.
    _msg = "体 -" + (this.actor.attack - Player.damageRoll);
          
          events.addElement(xz_bomb);
          break;

      case OP_ATTACK_ALT:

   // A temporary type-3 unit used as the projectile.
   Player shot = new Player((byte) 3);
   shot.facing = actor.facing;
   shot.gridX = actor.parent.gridX;
   shot.gridY = actor.parent.gridY;

   // start one tile behind the facing direction
   if (actor.facing == 0) {
    // Example, facing 0 (up): the shot starts one tile below actor.parent and moves up into its
    // cell.
    shot.gridY++;
   }
   else if (actor.facing == 1) {
    shot.gridX--;
   }
   else if (actor.facing == 2) {
    shot.gridY--;
   }
   else if (actor.facing == 3) {
    shot.gridX++;
   }

   // Pixel position is the grid cell times 16.
   shot.pixelX = shot.gridX << 4;
   shot.pixelY = shot.gridY << 4;
   shot.spriteIndex = 1;

   _msg = "体 -" + (actor.attack - Player.damageRoll);
   actor.parent.hp -= actor.attack - Player.damageRoll;

   duration = offsets.length;
   // One tile over 4 frames, so computeSteps gives stepsPer 4, stepSize 4 and halfSteps 2;
   // OP_MOVE_REMOVE removes the shot when it arrives.
   Event shotMove = new Event(OP_MOVE_REMOVE, 0, shot, actor.facing, 1, 4);

   Player.players.addElement(shot);
   events.addElement(shotMove);
   break;

      case ACT_100:

   // Temporary type-6 marker with sprite 3, floated over actor.parent by the OP_SPAWN below.
   Player courageMark = new Player((byte) 6);
   courageMark.gridX = actor.parent.gridX;
   courageMark.gridY = actor.parent.gridY;

   courageMark.pixelX = courageMark.gridX << 4;
      courageMark.pixelY = courageMark.gridY << 4;

   courageMark.spriteIndex = 3;

   _msg = "攻 +5";

   // Attack rises by 5 only when courageTurns is below 1; a recast while active just resets the
   // count to 4, so the bonus does not stack.
   if (actor.parent.courageTurns < 1) {
    actor.parent.attack += 5;
   }
   actor.parent.courageTurns = 4;
   actor.mp -= 10;

   Event courageFloat = new Event(Event.OP_SPAWN, 0, 0); 
         courageFloat.actor = courageMark;
         courageFloat.stepIndex = 0;
         
         Player.players.addElement(courageMark);
         
         events.addElement(courageFloat);
         break;

      case ACT_105:
    
       _msg = "体 -25";
    
  byte st_x = 0, st_y = 0;
  
  Player xs_p = new Player((byte) 3);
  xs_p.facing = actor.facing;
  
   // starts from the hero
  xs_p.gridX = Player.cursor.gridX;
  xs_p.gridY = Player.cursor.gridY;

   xs_p.pixelX = xs_p.gridX << 4;
      xs_p.pixelY = xs_p.gridY << 4;
   xs_p.spriteIndex = 1;

  Player.players.addElement(xs_p);

                duration = offsets.length;
                // Three tiles over 6 frames: stepsPer 2, stepSize 8, halfSteps 1.
                Event xs = new Event(Event.OP_MOVE_REMOVE, casterDelay, xs_p, actor.facing,
                             3, 6);
                events.addElement(xs);


   actor.mp -= 10;

                int hitDelay = casterDelay;

                // Checks the cursor's own tile, then one and two tiles further in the facing
                // direction, because the offset advances after each lookup. Example, facing 1 from
                // (4,5): (4,5), (5,5), (6,5).
                for (int i = 0; i < 3; i = i + 1) {

                      Player next = Player.findByTypes(
                                                       (byte)(Player.cursor.gridX + st_x),
                                                       (byte)(Player.cursor.gridY + st_y), 
                                                         actor.parent.category
                                                         );

                      // The offset advances before the null test, so an empty tile still moves the
                      // scan on.
                      switch(actor.facing) {
                          case 0:
                                 st_x = 0;
                                 st_y --;
                                 break;

                          case 1:
                                 st_x ++;
                                 st_y = 0;
                                 break;

                          case 2:
                                 st_x = 0;
                                 st_y ++;
                                 break;

                          case 3:
                                 st_x --;
                                 st_y = 0;
                                 break;

                          default:
                                 break;
                      }

                      if (next == null) {
                          continue;
                      }

      // 25 damage, floored at 0.
      if (next.hp > 25) {
       next.hp -= 25;
      }
      else {
       next.hp = 0;
      }
      
       // A hit on actor.parent's own tile makes that unit actor.parent and queues no text or blink
       // here, since the shared tail shows them on actor.parent; hitDelay still grows by 20.
       if ((next.gridX == actor.parent.gridX) && (next.gridY == actor.parent.gridY)) {
                      
       actor.parent = next;

       hitDelay += 20;
       continue;
       
      }
      
                          // Other hits get a hidden type-4 text unit floated at hitDelay and a
                          // 4-frame blink, each hit 20 frames after the one before.
                          Player tip = new Player((byte) 4);
                          tip.gridX = next.gridX;
                          tip.gridY = next.gridY;
                         tip.pixelX = tip.gridX << 4;
             tip.pixelY = tip.gridY << 4;
                          tip.name = _msg;

                          tip.alive = false;

                          Player.players.addElement(tip);

                          Event spawn = new Event(Event.OP_SPAWN, hitDelay, 0);
                          spawn.actor = tip;
                          spawn.stepIndex = 0;
                          events.addElement(spawn);


                          Event sub = new Event(OP_BLINK, hitDelay, 4);
                          sub.target = next;
                          events.addElement(sub);

                          hitDelay += 20;

                      }

                  break;
                  
      case ACT_106:
       
  Player tool106 = new Player((byte) 6);
   tool106.gridX = actor.parent.gridX;
   tool106.gridY = actor.parent.gridY;


   tool106.pixelX = tool106.gridX << 4;
   tool106.pixelY = tool106.gridY << 4;

   tool106.spriteIndex = 6;
 
   _msg = "体 +30";    

   // the heal is capped at 30 and by maxHp - hp. Example: maxHp 100 and hp 85 give
   // +15. The difference is narrowed to a byte.
   byte heal = (byte)(actor.parent.maxHp - actor.parent.hp);

   if (heal > 30) {
    heal = 30;
   }

   actor.parent.hp += heal;
   actor.mp -= 5;

   Event spawn106 = new Event(Event.OP_SPAWN, 0, 0); 
         spawn106.actor = tool106;
         spawn106.stepIndex = 0;
         
         Player.players.addElement(tool106);
         
         events.addElement(spawn106);
         
   break;

      case ACT_101:
    // Two OP_ACT events 20 frames apart with the same caster. Each runs the full OP_ACT path
    // including the shared tail, so this event finishes and returns without a tail of its own.
    Event firstHit = new Event(Event.OP_ACT, 0, 0);
    Event secondHit = new Event(Event.OP_ACT, 20, 0);
        firstHit.actor = actor;
    actor.mp -= 15;
    secondHit.actor = actor;
        events.addElement(firstHit);
        events.addElement(secondHit);
    finished.addElement(this);
        return;

      case ACT_102:
        // 1x1 tile effect with sprite 4 and a fixed 15 damage.
        Event xz2 = new Event(OP_SPAWN_TILE, 0, 8);
        xz2.tileX = this.actor.parent.gridX;
        xz2.tileY = this.actor.parent.gridY;

        xz2.spanX = 1;
        xz2.spanY = 1;
        xz2.flag = 4;

         actor.parent.hp -= 15;
         actor.mp -= 5;
         _msg = "体 -15";
        
        events.addElement(xz2);
        break;

      case ACT_103:

   Player tool103 = new Player((byte) 6);
   tool103.gridX = actor.parent.gridX;
   tool103.gridY = actor.parent.gridY;

   tool103.pixelX = tool103.gridX << 4;
   tool103.pixelY = tool103.gridY << 4;

   tool103.spriteIndex = 5;

   _msg = "移 +1";

   // Same refresh rule as ACT_100: maxMovePoints rises by 2 only when moveBuffTurns is below 1,
   // then the count resets to 4.
   if (actor.parent.moveBuffTurns < 1) {
    actor.parent.maxMovePoints += 2;
   }
   actor.parent.moveBuffTurns = 4;
   actor.mp -= 5;

   Event spawn103 = new Event(Event.OP_SPAWN, 0, 0);
         spawn103.actor = tool103;
         spawn103.stepIndex = 0;

         Player.players.addElement(tool103);

         events.addElement(spawn103);
   break;

      case ACT_104:
    // Queues an OP_ATTACK_ALT with the same caster, sets poisonTurns to 4 on actor.parent, and
    // skips the tail, which the queued attack runs.
    Event guard = new Event(Event.OP_ATTACK_ALT, 0, 0);
    guard.actor = actor;
    actor.mp -= 5;
    actor.parent.poisonTurns = 4;
        events.addElement(guard);
    finished.addElement(this);
        return;
        
      case ACT_107:
        // The area origin is this event's tileX and tileY, which its creator must set, since
        // loadFields maps nothing for ACT types.
        Event xz7 = new Event(OP_SPAWN_TILE, 0, 8);
        xz7.tileX = this.tileX;
        xz7.tileY = this.tileY;

        xz7.spanX = 3;
        xz7.spanY = 3;
        xz7.flag = 4;      

        events.addElement(xz7);

        _msg = "体 -10";
        actor.mp -= 10;

        // Scans the 3x3 square. actor.parent's tile takes 10 hp directly with no per-hit text; any
        // other unit found there takes 10 if it is within 2 tiles of the caster on both axes.
        for (int ei = xz7.tileX; ei < xz7.tileX + 3; ei++) {
         for (int ej=xz7.tileY; ej < xz7.tileY + 3; ej++) {
          if ((ei == actor.parent.gridX) && (ej == actor.parent.gridY)) {
           actor.parent.hp -= 10;
          }   
          else {
           Player sur = Player.findByTypes((byte)ei, (byte)ej, actor.parent.category);
           
           if (null == sur) continue;
           
           int a = ei - actor.gridX;
           int b = ej - actor.gridY;
           
           if (a < 0) {
            a = -a;
           }
           if (b < 0) {
            b = -b;
           }
           
           if ((a > 2) || (b > 2)) continue;
           
           sur.hp -= 10;
           // pos counts hits, so the first hit's text and blink come at 20 frames and the second
           // at 40.
           pos += 1;
           
    Player tip7 = new Player((byte) 4);
    tip7.gridX = (byte) ei;
    tip7.gridY = (byte) ej;
   tip7.pixelX = tip7.gridX << 4;
   tip7.pixelY = tip7.gridY << 4;
    tip7.name = _msg;

    tip7.alive = false;

    Player.players.addElement(tip7);

    Event spawn7 = new Event(Event.OP_SPAWN, pos * 20, 0);

    Event sub7 = new Event(OP_BLINK, pos * 20, 4);
    sub7.target = sur;
    events.addElement(sub7);

                      
    spawn7.actor = tip7;
    spawn7.stepIndex = 0;
    events.addElement(spawn7);
          }
         }
        }
        // Example: two hits give delays 20 and 40, then pos 3 sets casterDelay to 60, so the tail
        // follows the last hit.
        pos += 1;
        casterDelay += pos * 20;
        break;

      case ACT_108:

   // 1x1 tile effect lasting 24 frames with sprite 7.
   Event supply = new Event(Event.OP_SPAWN_TILE, 0, 24);
   supply.tileX = actor.parent.gridX;
   supply.tileY = actor.parent.gridY;

   supply.spanX = 1;
   supply.spanY = 1;
   supply.flag = 7;      

   events.addElement(supply);

  _msg = "移动力满";

   // Refills movePoints to maxMovePoints.
   actor.parent.movePoints = actor.parent.maxMovePoints;

   actor.mp -= 10;
   break;

      case ACT_109:

                 _msg = "体 +40";
   
  actor.mp -= 20;
                // cross-shaped area of 3x3
                for (int er = tileX; er < tileX + 3; er++) {
               
                    for (int es = tileY; es < tileY + 3; es++) {
                         
                     // Keeps only the middle row and middle column of the 3x3, which is five
                     // tiles.
                     if ((es != tileY + 1) && (er != tileX + 1)) continue;
                     
                     int ea, eb;
                     
                     if ((er == actor.parent.gridX) && (es == actor.parent.gridY)) {
                      
           // heal is the byte declared under ACT_106; switch cases share one scope, so it is
           // reassigned here before use. Example: maxHp 120 and hp 50 give 70, capped at 40.
           heal = (byte)(actor.parent.maxHp - actor.parent.hp);

           if (heal > 40) {
            heal = 40;
           }

           actor.parent.hp += heal;
                      
                      continue;
         }
                         
      // Other units are looked up with the caster's category, where ACT_107 uses actor.parent's.
      Player sur2 = Player.findByTypes((byte)er, (byte)es, actor.category);
      
      if (null == sur2) {
       continue;
      }
      
      ea = er - actor.gridX;
      eb = es - actor.gridY;
      
      if (ea < 0) {
       ea = -ea;
      }
      
      if (eb < 0) {
       eb = -eb;
      }
      
      // Only units within Manhattan distance 2 of the caster are healed.
      if ((ea + eb) > 2) continue;
      
         heal = (byte)(sur2.maxHp - sur2.hp);

         if (heal > 40) {
         heal = 40;
         }

         sur2.hp += heal;
         
         // Same stagger as ACT_107: the n-th healed unit shows text and blinks at n × 20 frames.
         pos += 1;
         
    Player tip2 = new Player((byte) 4);
    tip2.gridX = (byte) er;
    tip2.gridY = (byte) es;
   tip2.pixelX = tip2.gridX << 4;
   tip2.pixelY = tip2.gridY << 4;
    tip2.name = _msg;

    tip2.alive = false;

    Player.players.addElement(tip2);

    Event spawn2 = new Event(Event.OP_SPAWN, pos * 20, 0);

    Event sub2 = new Event(OP_BLINK, pos * 20, 4);
    sub2.target = sur2;
    events.addElement(sub2);

                      
    spawn2.actor = tip2;
    spawn2.stepIndex = 0;
    events.addElement(spawn2);
                    }
                }
                pos += 1;
                casterDelay += pos * 20;
                break;
             
      default:
                   

        break;

      }

      
// floating text over the caster
     Player tip = new Player((byte) 4);
     // The text appears on actor.parent's cell, which ACT_105 may have changed.
     tip.gridX = actor.parent.gridX;
     tip.gridY = actor.parent.gridY;


    tip.pixelX = tip.gridX << 4;
      tip.pixelY = tip.gridY << 4;
     tip.name = _msg;

     // Hidden until its OP_SPAWN float starts.
     tip.alive = false;

     Player.players.addElement(tip);

     // casterDelay is 0 unless a case raised it, so the caster's text and blink come after any
     // staggered hits.
     Event spawn = new Event(Event.OP_SPAWN, casterDelay, 0);
                   spawn.actor = tip;
                   spawn.stepIndex = 0;
                   events.addElement(spawn);

     // 4-frame blink on actor.parent.
     Event sub = new Event(OP_BLINK, casterDelay, 4);
                sub.target = actor.parent;
                events.addElement(sub);

    // runSetAttribute takes tileId as the table, arg as id and count as the index. This sets index 16
    // of table actor.id to 0, ten frames after the caster's text.
    Event skin = new Event(OP_SET_ATTRIBUTE, casterDelay + 10, 0);
    skin.tileId = actor.id;
                skin.value = 0;
                skin.arg = 0;
                skin.count = 16;
                events.addElement(skin);

    finished.addElement(this);

   }

/***************************
 ******** Class change
 ***************************/
    private static void runPromote(Event e) {

        // actor must be set by the creator; loadFields maps nothing for this type.
        if (e.delay > 0) {
            e.delay--;
            return;
        }

    // 1x1 effect on the actor's cell lasting 16 frames with sprite 7.
    Event evFlag = new Event(Event.OP_SPAWN_TILE, 0, 16);
    evFlag.tileX = e.actor.gridX;
    evFlag.tileY = e.actor.gridY;
    evFlag.spanX = 1;
    evFlag.spanY = 1;

    evFlag.flag = 7;

    events.addElement(evFlag);

    String _msg = "转职";
    
    Player tip = new Player((byte) 4);
    tip.gridX = e.actor.gridX;
    tip.gridY = e.actor.gridY;

    tip.pixelX = tip.gridX << 4;
    tip.pixelY = tip.gridY << 4;
    tip.name = _msg;
    tip.alive = false;

    Player.players.addElement(tip);

    Event spawn = new Event(Event.OP_SPAWN, 0, 0);
    spawn.actor = tip;
    spawn.stepIndex = 0;
    events.addElement(spawn);


    // Eight frames later, runSetAttribute's id-0 path sets index 15 of table actor.id to
    // Player.nextIndex of the current spriteIndex, narrowed to a byte.
    Event sub = new Event(OP_SET_ATTRIBUTE, 8, 0);
    sub.tileId = e.actor.id;
    sub.value = (byte) Player.nextIndex(e.actor.spriteIndex);            
    sub.arg = 0;
    sub.count = 15;

    events.addElement(sub);


    finished.addElement(e);

// announcement message
   Event xz8 = new Event(Event.OP_BLOCK, 0, 20);
   // A null target puts runDialogue into message-only mode. A new type-1 unit with id 99 carries
   // the announcement as its name, built from Player.getRaceName and Player.getClassName.
   xz8.target = null;
   xz8.actor = new Player((byte) 1);
   xz8.actor.id = 99;
   xz8.actor.name = Player.getRaceName(e.actor.id) + "升为" + Player.getClassName(e.actor);
   events.addElement(xz8);


  }

    
/***************************
 ******** Choice
 ***************************/
    private static void runChoice(Event e) {
    
        if (e.delay > 0) {
            e.delay--;
            return;
        }

        // tileId is the option count and arg the first unit id.
        byte count = e.tileId;

        byte start = e.arg;

    
    // until confirmed is set, this reruns every frame. It rebuilds choices from ids start ..
    // start+count-1 and holds the other events back.
    if (!Player.confirmed) {
    
        Player.choiceCount = count;    

            Player.promptOpen = true;


        // Rebuilt on every frame while the prompt is open.
        Player.choices = new Player[count];        
        for(int i = 0; i < count; i ++) {
            Player.choices[i] = Player.getById(start + i);

        }
        
    
// hold the other pending events back
        Enumeration en = events.elements();
        // Same freeze as in runDialogue: delays from 1 to 9999 regain the one they lose each
        // frame.
        Event nextE = null;
        while(en.hasMoreElements()) {
            nextE = (Event)en.nextElement();
            if ((nextE.delay >= 10000) || (nextE.delay <= 0)) continue;
            nextE.delay++;
        }        
        return;
    
    
    }
    
    
        Player.choices = null;
        Player.confirmed = false;
        Player.promptOpen = false;

// release the block of events belonging to the chosen option
    Enumeration en = events.elements();
    Event nextE = null;
    // choice blocks are 100 frames wide and start at mark, one per option. choiceCursor picks the
    // block. Example: mark 10000 with choice 1 moves delays 10100..10199 down to 0..99, and the
    // other blocks stay parked, as delays of 10000 or more are.
    int offset = e.mark + Player.choiceCursor * 100;
    // Reset only after offset has been computed from it.
    Player.choiceCursor = 0;
    
	// If choiceCursor is at or past choiceCount, the selected block lies outside the first range
	// and nothing is released.
	while(en.hasMoreElements()) {
        nextE = (Event)en.nextElement();

        // choiceCount still holds the option count here, so the reset below must come after this
        // loop.
        if ((nextE.delay >= e.mark) 
            && (nextE.delay < e.mark + Player.choiceCount * 100)
            && (nextE.delay >= offset)
            && (nextE.delay < offset + 100)
            ) {
        
            nextE.delay -= offset;
        }
    }

    Player.choiceCount = 0;

    finished.addElement(e);

    }

/***************************
 ******** Sentence
 ***************************/
    private static void runSentence(Event e) {
        
        if (e.delay > 0) {
            e.delay--;
            return;
        }

    if (e.actor != null) {

        // Each active frame sets the speaker as messagePlayer and turns storyShowing on.
        Player.messagePlayer = e.actor;

        Player.storyShowing = true;

    }
    else {
        System.out.println("BUG: sentence is null");
    }


        // storyLength keeps the largest duration seen while the sentence runs; storyFrame mirrors what
        // remains.
        if (Player.storyLength < e.duration) {

            Player.storyLength = e.duration;
        }
    
        

        // storySpeed 0 takes one unit per frame and 1 takes two, while 2 and 3 alternate so one
        // unit goes every other frame; duration 10 lasts 10, 5 or 20 frames. Any other value
        // leaves duration unchanged.
        if (Player.storySpeed == 0) {
            e.duration --;
        }
        else if (Player.storySpeed == 1) {
            e.duration -= 2;
        }        
        else if (Player.storySpeed == 2) {
            Player.storySpeed = 3;
        }
        else if (Player.storySpeed == 3) {
            Player.storySpeed = 2;
            e.duration--;
        }

        Player.storyFrame = e.duration;

        // At speed 1 an odd duration ends below zero, which this test still catches.
        if (e.duration <= 0) {
            e.actor = null;
            Player.messagePlayer = null;
            Player.storyShowing = false;
            Player.storyLength   = 0;
            finished.addElement(e);
            return;

        }

        return;
    }    

/***************************
 ******** Tile area effect
 ***************************/
    private static void runSpawnTile(Event e) {
        
        if (e.delay > 0) {
            e.delay--;
            return;
        }
        
        // duration also falls on the setup frame, so duration 8 creates the unit on the first
        // active frame and removes it on the eighth.
        e.duration --;

        if (e.started == 0) {
            e.started = 1;
            // Setup: a type-5 unit carries the area and takes the sprite index from flag.
            e.actor = new Player((byte) 5);
            e.actor.spanY = e.spanY;
            e.actor.spanX = e.spanX;
        
           e.actor.tileX = e.tileX;
            e.actor.tileY = e.tileY;

           e.actor.spriteIndex = e.flag;
        
            Player.players.addElement(e.actor);

            return;
        }

        if (e.duration <= 0) {
            Player.players.removeElement(e.actor);
            finished.addElement(e);
            return;
        }
        
    }    

/****************************
 ******** runCheckValue
 ***************************/
    private static void runCheckValue(Event e) {

        if (e.delay > 0) {
            e.delay--;
            return;
        }
        // tileId and arg are the table and id passed to Player.getAttribute, count selects the
        // operator, and packed is the value compared against.
        byte tableSrc = e.tileId;
        byte idSrc    = e.arg;

// comparison: 0 ==, 1 !=, 2 >=, 3 <=, 4 >, 5 <
        byte mark     = e.count;

        byte attrDst  = e.packed;

        int attrSrc = Player.getAttribute(tableSrc, idSrc);
        // A result of 999 ends the check without releasing anything.
        if (attrSrc == 999) {

            finished.addElement(e);
            return;
        }


        int _ret = 0;
        switch(mark) {
            case 0:
                if (attrSrc == attrDst) {
                    _ret = 1;
                } 
                break;
    
            case 1:
                if (attrSrc != attrDst) {
                    _ret = 1;
                }
                break;
    
            case 2:
                if (attrSrc >= attrDst) {
                    _ret = 1;
                }
                break;
                
            case 3:
                if (attrSrc <= attrDst) {
                    _ret = 1;
                }
                break;
                
            case 4:
                if (attrSrc > attrDst) {
                    _ret = 1;
                }
                break;
                
            case 5:
                if (attrSrc < attrDst) {
                    _ret = 1;
                }
                break;
            default: 
                break;
        }
        
        // A false test leaves the event queued, so it is tested again every frame until it holds.
        if (_ret == 1) {
            
// release the events whose delay lies in the marked block
            Enumeration en = events.elements();
            Event nextE = null;
            while(en.hasMoreElements()) {
                nextE = (Event)en.nextElement();
                // Example: mark 200 turns a delay of 215 into 15; delays outside 200 to 299 are
                // left alone.
                if ((nextE.delay >= e.mark) && (nextE.delay < e.mark + 100))
                    nextE.delay -= e.mark;
            }
    
            finished.addElement(e);
        }
    }    

    /***************************
     ******** runSetAttribute
     ***************************/
     private static void runSetAttribute(Event e) {
             
         if (e.delay > 0) {
             e.delay--;
         
             return;
         }
         // value is written at index count of table tileId.
         short value = e.value;
         
         byte table = e.tileId;
      byte id    = e.arg;
         byte posIdx= e.count;
         
         // Only id 0 writes; any other id finishes without a change.
         if (id == 0) {
     Player.setAttribute(table, posIdx, value);
         }
   
       finished.addElement(e);
         
     }


/**************************
 ******** Wait
 ***************************/
    private static void runSetOutcome(Event e) {


        if (e.delay > 0) {
            e.delay--;
        return;
        }
        
        // loadFields gives 12 frames for a nonzero value and 0 for zero, so a zero value finishes
        // on its first active frame and sets outcome to 0.
        e.duration -= 1;
        
        if (e.duration > 0)
            return;

        
            short _v = e.value;
        finished.addElement(e);

        // outcome is set only after the wait completes.
        Player.outcome = _v;

        return;

    }

/***************************
 ******** Unit inside area
 ***************************/
    private static void runCheckTileIn(Event e) {

        if (e.delay > 0) {
             e.delay--;
             return;
        }
               
        // tileId is the unit tested.
        byte tableSrc = e.tileId;

    Player next = Player.getById(tableSrc);
        

    // A missing unit finishes the check without releasing its block.
    if (next == null) {
        finished.addElement(e);
        return;
    }


// outside
    if ((next.gridX < e.tileX) || (next.gridX >= e.tileX + e.spanX)
           || (next.gridY < e.tileY) || (next.gridY >= e.tileY + e.spanY)) {
        // Outside the area the check stays queued and tests again each frame. Example: tileX 4
        // with spanX 2 covers columns 4 and 5.
        return;
    }
 
// inside
    Enumeration en = events.elements();
    Event nextE = null;
    while(en.hasMoreElements()) {
        nextE = (Event)en.nextElement();
        if ((nextE.delay >= e.mark) && (nextE.delay < e.mark + 100))
            nextE.delay -= e.mark;
        }

    finished.addElement(e);

    return;
    

    }

/***************************
 **********  Dist <= 1
 ***************************/
    private static void runAdjacent(Event e) {

        if (e.delay > 0) {
            e.delay--;
            return;
        }
        // arg and tileId are both unit ids.
        byte tableSrc = e.arg;

        Player next = Player.getById(e.tileId);
    
        if (next == null) {
            finished.addElement(e);
            return;
        }


        Player rel = Player.getById(tableSrc);
        if (rel == null) {
            finished.addElement(e);
            return;
        }
    
        int _ttX = next.gridX - rel.gridX;
        if (_ttX < 0)
        _ttX = -_ttX;

        int _ttY = next.gridY - rel.gridY;
        if (_ttY < 0)
        _ttY = -_ttY;


    // A Manhattan distance above 1 waits; the same tile or a side-by-side neighbour releases.
    // Example: (3,4) and (4,4) give 1 and release; (3,4) and (4,5) give 2 and wait.
    if ((_ttX + _ttY) > 1) {
        return;
    }
    
    Enumeration en = events.elements();
    Event nextE = null;
    while(en.hasMoreElements()) {
        nextE = (Event)en.nextElement();
        if ((nextE.delay >= e.mark) && (nextE.delay < e.mark + 100))
            nextE.delay -= e.mark;
            }

    finished.addElement(e);

    return;
    
    }

/**************************
 **** Turn reached
 ***************************/
    private static void runCheckTurn(Event e) {

        if (e.delay > 0) {
            e.delay--;
            return;
        }

        byte high = e.tileId;
        // Releases once turnNumber exceeds tileId: tileId 5 waits through turn 5 and releases on
        // turn 6.
        if (Player.turnNumber <= high)
            return;
    
    Enumeration en = events.elements();
    Event nextE = null;
    while(en.hasMoreElements()) {
        nextE = (Event)en.nextElement();
        if ((nextE.delay >= e.mark) && (nextE.delay < e.mark + 100))
            nextE.delay -= e.mark;
    }

    finished.addElement(e);

    }



/*************************
 **** Move the hero to the target, x first then y
 ***************************/
    private static void runFocusOn(Event e) {

        if (e.delay > 0) {
            e.delay--;
            return;
        }

        // Zeroing the statics means an axis with no offset yields a leg of 0 steps and 0 frames,
        // which finishes at once.
        nextTime = 0;
        dirCode     = 0;
        span   = 0;
        spanLen   = 0;

        computeDirection(e);
        // Horizontal leg; e.delay is 0 here. For a loaded event with no horizontal offset, steps
        // and duration stay 0, so this leg also finishes at once.
        Event dev1 = new Event(Event.OP_FOCUS_MOVE, e.delay, Player.cursor,
                        e.direction, e.steps, e.duration);

        // The vertical leg waits nextTime frames, the horizontal leg's length, so it moves only
        // after the horizontal leg ends.
        Event dev2 = new Event(Event.OP_FOCUS_MOVE, 
                                nextTime, Player.cursor, 
                                dirCode, 
                                span, 
                                spanLen);

        events.addElement(dev1);
        events.addElement(dev2);
    
    
        finished.addElement(e);

        return;

    }

// 'L' shaped path: horizontal leg in e, vertical leg in the statics
    private static void computeDirection(Event e) {

        // Offsets run from the cursor to the target, so a positive _x means the target lies to the
        // left. Example, cursor (5,2) and target (2,6): direction 3 for 3 tiles over 3 frames,
        // then dirCode 2 for 4 tiles over 4 frames, starting 3 frames later. One frame per tile
        // gives stepsPer 1 and stepSize 16.
        Player disAttr = Player.cursor;
                                              
        int _x    = disAttr.gridX - e.target.gridX ;
        int _y    = disAttr.gridY - e.target.gridY ;

        if (_x > 0) {
            e.direction = 3;
            e.steps     = (byte)_x;
            e.duration  = (byte)(e.steps * 1);
        }
        else if (_x < 0) {
            e.direction = 1;
            e.steps     = (byte)-_x;
            e.duration  = (byte)(e.steps * 1);                
        }

        // e.delay is 0 here because runFocusOn returns while delayed, so this is just the horizontal
        // leg's frame count.
        nextTime = e.delay + e.duration;

// up
        if (_y > 0) {
            dirCode = 0;
            span = (byte)_y;
            spanLen = (byte)(span * 1);
        }
// down
        else if (_y < 0) {
            dirCode = 2;
            span = (byte)-_y;
            spanLen = (byte)(span * 1);
        }

        return;
    }
    
    
    

/*************************
 **** Set case
 ***************************/
    private static void runSetGoal(Event e) {

        if (e.delay > 0) {
            e.delay--;
            return;
        }    
    
        // Copies tileId into goalTextId and finishes at once.
        Player.goalTextId = e.tileId;    

        finished.addElement(e);
    
    }

        
    /**
     * Scratch values for the vertical leg, written by computeDirection and read by runFocusOn
     * within a single call.
     */
    private static int nextTime;
    private static byte dirCode, span, spanLen;
    
    
    
    /**
     * Everything else starts at zero or null, with flag 8; raw record fields stay zero unless set,
     * and save writes them as zero.
     */
    public Event( byte type, int delay, int duration) {
    
        this.type    = type;
        this.delay   = delay;
        this.duration = duration;
    }

    /*
     * create a move event
     */
    public Event(byte type, int delay, Player target, byte direction, int steps, int duration) {
    
    // The unit parameter becomes actor; computeSteps runs last so it sees steps and duration.
    this.type = type;
    this.delay = delay;
        this.actor = target;
        this.direction = direction;
    this.steps = steps;
    this.duration = duration;
        computeSteps(this);
      }
        
    
    /**
     * Replaces the queue with records read from is, 10 bytes each, until the stream ends, then
     * closes it. On an exception the message is printed and the events read so far stay queued.
     */
    public static void loadAll(InputStream is) {
    
    events.removeAllElements();
    
        
        int bytes = 0;
        int total = 0;
        byte[] buffer = new byte[10];
        
        try {
        
            while(bytes >= 0) {
        
                bytes = 0;
                total = 0;

                // read may return fewer bytes than asked, so this fills the buffer across calls.
                while(total < buffer.length) {

                    bytes = is.read(buffer, total, buffer.length - total);
            
                    if (bytes <= 0)
                        break;
            
                    total += bytes;
                }

                // The end of the stream stops loading, and a partial final record is dropped.
                if (bytes < 0)
                    break;

                if (total < 0)
                    break;

                // The buffer is reused for the next record; fromBytes copies what it needs into
                // the new event.
                Event e = fromBytes(buffer);

                events.addElement(e);
            
            }
            
            is.close();

        is = null;
            
        System.gc();
        
        }
        catch (Exception e) { System.out.println("error Event.loadAll: " + e); }
    }
}
