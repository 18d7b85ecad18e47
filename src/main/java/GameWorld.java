/*
 * Loads a tile-based game's roles, items, title objects and maps from bundled binary files, keeps
 * the actors and four per-tile layers of the current map, moves and fights actors, draws the map,
 * HUD and dialogue, and saves progress to a record store. The public methods updateActor,
 * stepActor, checkActorAttack, checkEffectHit and updateCamera move actors, resolve hits and place
 * the view; draw renders a frame and advances the running script by one step through
 * runScriptStep. Scripts are strings of commands such as "d(3)h(500)": parseCommand reads one
 * command into commandArgs per call, and each command calls runCurrentScript once it is done, so
 * long actions span many frames. Loads must come in order: role templates before each loadMap,
 * which copies and then drops them, and items before the hero's equipment is set. Actor 0 is the
 * hero throughout, and actorLayer holds actor index plus one per tile.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Holds the state of the loaded map and the script engine. The per-actor arrays actorDirections,
 * actorLastActionTime, actorNeedsRepath and actorAttackTime are sized by loadMap to the actor
 * count and indexed like actors. In actorLayer, 0 means an empty tile, and every move clears the
 * old cell before writing the new one.
 */
public final class GameWorld {

    /**
     * Names the map file "/data/<stageId>.map". Parsed as an int, it also selects the row of
     * defeatedFlags, so it must be a number from 0 to 99. It is static, so every instance shares
     * it.
     */
    public static String stageId;         
    public String sceneName;          
    /**
     * Story progress. It gates "c" commands and scene exits, is set outright by "d", grows by the
     * chosen option after a choice, and grows by one when a blocked actor dies.
     */
    public int storyIndex;         
    public int cameraX;     
    public int cameraY;       
    /**
     * Tile size in pixels until loadMap reads the map's own. The map buffer, the camera clamps and
     * the "i" spawn points work at 16 pixels per tile (shift by 4) whatever these hold.
     */
    public byte tileWidth = 16;       
    public byte tileHeight = 16;         
    /**
     * Read as signed bytes, so a map can have at most 127 columns and 127 rows.
     */
    public byte mapColumns;     
    public byte mapRows;            
    /**
     * Background tile images. A backgroundLayer value v draws tileSprites[v - 1], and 0 draws
     * nothing.
     */
    private SingleFrame[] tileSprites;    
    /**
     * Map-object animations from title.bin. An objectLayer value v draws mapObjects[v - 1] and
     * uses its current box for collisions.
     */
    private FrameSequence[] mapObjects;     
   
    /**
     * Actor prototypes from role.bin, indexed by their position in the file. loadMap copies one
     * per actor tile, using the tile's value minus one as the template index, and then clears this
     * array.
     */
    private Sprite[] actorTemplates;

    /**
     * Actors on the map, numbered in the row-major order in which their tiles were read. Index 0
     * is treated as the hero everywhere.
     */
    public Sprite[] actors;    
    /**
     * Indexed [stageId][actor index]. A true entry keeps the actor from being drawn and removes it
     * from actorLayer. The "v" command sets it, and each onStateChange clears it. It allows 100
     * stages of up to 30 actors.
     */
    private boolean[][] defeatedFlags = new boolean[100][30];    
    /**
     * Keeps the hero's sprite across a map reload. Event 1 stores actors[0] before resources are
     * released, and event 18 copies its facing, frame and animations into the new actors[0].
     */
    private Sprite heroActor;

    /**
     * Item catalogue from item.bin. Callers index it by item id, so a record's position is what
     * they treat as its id.
     */
    public InventoryItem[] items;  

    /**
     * Item groups from item.bin, one int array per group. The "3" command copies one of them into
     * currentItemGroup.
     */
    private int[][] itemGroupsData;    
    
    public int[] currentItemGroup;
    public int shopQuantity = 1;     
    public int shopStep = 0;

    /**
     * Four tile layers, each indexed [row][column]. backgroundLayer is drawn once into mapBuffer,
     * and objectLayer picks map objects. In terrainLayer, negative values block movement; values
     * from -100 to -122 are scene exits into sceneTable (row |v| - 100); and a positive value v
     * runs dialogLines[v - 1] when the hero steps there.
     */
    private byte[][] backgroundLayer;              
    private byte[][] objectLayer;              
    byte[][] actorLayer;               
    private byte[][] terrainLayer;           
    /**
     * Current wander direction per actor: 1 up, 2 down, 3 left, 4 right. wander maps these to the
     * step commands -1 to -4.
     */
    private int[] actorDirections;      
    /**
     * Time of the last wander choice or chase step. wander picks a new direction once this is more
     * than repathIntervalMs old.
     */
    private long[] actorLastActionTime;    
    /**
     * Set by overlaps when an actor far from the hero collides, so that wander picks a new
     * direction on its next call.
     */
    public boolean[] actorNeedsRepath;

    /**
     * True while a script runs. It hides the HUD, stops wandering NPCs, sends the confirm and
     * arrow keys to dialogue and choices, and stops the hero from triggering terrain events.
     */
    public boolean inDialog = false; 
    /**
     * Set once a choice list has been shown. A failing "c" gate then skips ahead to the next "c"
     * instead of ending the script.
     */
    private boolean inChoice = false;          

    /**
     * The command being run: [0] holds its name and [1] to [9] its arguments, with null after the
     * last one. Each parseCommand clears it.
     */
    private String[] commandArgs = new String[10];    
    private int repathIntervalMs = 3000;  
    /**
     * Scripts from the map file. One runs when the hero stands on a terrain tile with a positive
     * value.
     */
    public String[] dialogLines;
    /**
     * Scene exits from the map file, five strings per row: target scene name, spawn column, spawn
     * row, the storyIndex needed to pass, and the text shown when that is not reached.
     */
    private String[][] sceneTable;                        


    /**
     * The whole background, rendered once at load, so that draw blits one image instead of every
     * tile.
     */
    private Image mapBuffer;                  
    private Graphics mapBufferGraphics;    

    /**
     * Read by onStateChange(2): false loads the saved game, and true starts a new game at stage
     * "0".
     */
    public boolean skipScene;

    public boolean sceneLoaded = false; 

    /**
     * Whether the chapter's emblem image has been loaded for "t(1,text)". It is reset when the
     * chapter ends.
     */
    private boolean storyShown = false; 
    /**
     * Attack-effect sprite copied from template 37. A special attack from a flagged part places it
     * at the hero with frame flagIndex. draw shows it only while both posX and posY are non-zero,
     * and a plain attack sets both to zero.
     */
    private Sprite effectActor = new Sprite(this);               
    /**
     * Tile range that drawing, collisions and hit tests scan, set by updateCamera. The first
     * bounds are inclusive and the last bounds exclusive.
     */
    public int firstVisibleColumn;
    public int firstVisibleRow;
    public int lastVisibleColumn;
    public int lastVisibleRow;  

    /**
     * Actor the camera centres on. The "e" command changes it once its pan arrives.
     */
    private int focusActorIndex = 0;    
    /**
     * Task banner from the "b" command. draw shows it for 3000 ms after lastMessageTime.
     */
    private long lastMessageTime;              
    private boolean messageVisible = false;              

    /**
     * Ticker at the bottom of the screen. draw moves the text 3 pixels left per frame, starting
     * from the right edge, and clears this flag once the text has scrolled past.
     */
    public boolean messageScrolling = false;              
    public String messageText = "";       
    private int messageScrollX;            

    /**
     * Dimming overlay from "t(2,n)". overlayImage covers the screen except for a square of side
     * overlayAlpha centred on the hero.
     */
    private boolean overlayShown = false;         
    private int overlayAlpha = 0;              
    private Image overlayImage = null;      

    private int healthPercent = 0;   
    private String taskTitle = new String();         

    /**
     * True while an "e" or "o" command pans the camera, so that updateCamera does not recentre it.
     * "e" clears it on arrival; "o" leaves it set, so the camera stays where it was panned until
     * an "e" command finishes.
     */
    private boolean cameraFollowing = false;    
    /**
     * Dialogue text split to the box width, built on the first frame the box is fully open.
     * drawStory reuses it for story text.
     */
    private String[] wrappedLines;                     

    /**
     * Typewriter state. choiceAnimStep opens the dialogue frame over five frames. lineIndex is the
     * first of the two lines on screen, and lineRowOffset (0 or 1) is the one being typed.
     * charIndex counts that line's visible characters, and lineComplete is set when both lines are
     * typed and the confirm key is awaited.
     */
    private int choiceAnimStep;                   
    private int lineRowOffset;                 
    private int charIndex;                 
    private int lineIndex;                
    private boolean lineComplete;     
    /**
     * Highlighted option and option count. On confirm, choiceIndex is added to storyIndex.
     */
    private int choiceIndex = 0;           
    private int choiceCount = 0;             

    /**
     * Shared frame counter. fadeToBlack and fadeFromBlack count from 0 to 10 with it, and
     * drawStory uses it as the scroll offset in pixels, so only one of them can be under way at a
     * time.
     */
    private int storyScrollY;    
    /**
     * Height of the letterbox bars, 0 to 20, drawn at the top and bottom of the screen during
     * scripts.
     */
    private int blackBarHeight;                  
    /**
     * Fills the whole screen black during scripts. It is set at the end of a pie fade-out and
     * cleared by fadeFromBlack.
     */
    private boolean screenBlacked = false; 

    /**
     * When the current command was parsed; "h" measures its wait from here.
     */
    private long scriptStartTime;                
    /**
     * Script text, and the index just past the last parsed command. resetScriptState sets the
     * index back to 0 but keeps the text.
     */
    public String currentScript;         
    private int scriptReadPos;         
    /**
     * Time of each actor's last attack, which updateActor checks against the maxLifeTime cooldown.
     */
    private long[] actorAttackTime;             

    /**
     * Hero spawn point in pixels, used by event 18. Scene exits and "i" set it from tile
     * coordinates times 16; loadGame sets it to the saved pixel position.
     */
    public int spawnX;     
    public int spawnY;               

    /**
     * Written by stepActor for whichever actor moves. heroMoveDirection is the command opposite
     * the last step, used to step back after a collision. heroMoveDirIndex is the slot of
     * directions[] that overlaps marks as blocked.
     */
    private int heroMoveDirIndex; 
    private int heroMoveDirection;         
    /**
     * Actor of kind 1, 3 or 4 that the hero last bumped into, or -1. The confirm key runs that
     * actor's texts.
     */
    public int interactTargetIndex;             
    /**
     * Chooses the damage formula in checkActorAttack: true after a skill key, false after a plain
     * attack.
     */
    public boolean attackMode = false;             

    /**
     * Scratch boxes for the last hit test, reused by checkEffectHit and checkActorAttack.
     */
    private int hitBoxX;        
    private int hitBoxY;                
    private int hitBoxW;           
    private int hitBoxH;            
    private int targetBoxX;           
    private int targetBoxY;           
    private int targetBoxW;             
    private int targetBoxH;     
    private int hitActorIndex;    

    /**
     * Camera shake. While shakeTicks is above zero, each updateCamera call shifts cameraY by
     * shakeAmount, alternately down and up, and counts shakeTicks down by one.
     */
    private byte shakeTicks;                  
    private byte shakeAmount = 4;                   

    /**
     * Opened by countSaves and closed by saveGame or loadGame.
     */
    private RecordStore saveStore;       

    /**
     * Starts with no talk target (-1) and in plain-attack mode. Map data is loaded later through
     * the load methods.
     */
    public GameWorld() {
    	heroMoveDirection = 0;
    	interactTargetIndex =-1;
    	attackMode = false;
	}

    /**
     * Handles lifecycle events by code. 3, 10 and 16 load role, title and map data; 18 places the
     * hero at the spawn point after a map load; 1 keeps the hero and frees the map. Exceptions
     * from the loads are caught here.
     */
    public final void onEvent(int eventCode){
    	switch (eventCode){
        case 3:  
        	try {
                loadRoleData();
            } catch (Exception e) {
            }
            break;
        case 10:  
        	try {
                loadTitleData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
       
        case 16:  
            try {
                loadMap(stageId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case 18:  
            if (null != heroActor) {
            	// Carries facing, frame and animations over from the hero kept by event 1, so the
            	// freshly copied template looks as it did before the map change. pauseTimer 0
            	// clears any attack or hurt pause.
            	actors[0].lastDirection = heroActor.lastDirection;
                actors[0].frameIndex = heroActor.frameIndex;
                actors[0].animations = heroActor.animations;
            }
            actors[0].pauseTimer = 0;
            setActorPosition(0, spawnX, spawnY);
            updateCamera();
            break;
        case 1:  
           
            if (null != actors[0]) {
                // Stored before releaseResources nulls actors, because event 18 needs it.
                heroActor = actors[0];
            }
            releaseResources();
            break;
        default:
            break;
    }
    }
    
    /**
     * Runs on entering a state. Every code first rebuilds the dim overlay image, forgets defeated
     * actors and resets the attack mode, then runs its own step. Code 21 needs actors from a map
     * load and items from code 8, because it places the hero from PlayerStats and equips items by
     * stored index.
     */
    public final void onStateChange(int stateCode) {
        overlayImage = GraphicsUtil.createAlphaImage(0, 200, GameCanvas.screenWidth, GameCanvas.screenHeight);
        overlayAlpha = 150;
        defeatedFlags = new boolean[100][30];
        attackMode = false;
        sceneLoaded = true;
        switch (stateCode) {
            case 21:  // 场景创建
                heroActor = actors[0];
                heroActor.setState(PlayerStats.heroAnimation, PlayerStats.heroMirror, PlayerStats.heroAnimState);
                setActorPosition(0, PlayerStats.heroMapX, PlayerStats.heroMapY);
                PlayerStats.equipped[0] = items[PlayerStats.equipIndex0];
                PlayerStats.equipped[1] = items[PlayerStats.equipIndex1];
                PlayerStats.equipped[2] = items[PlayerStats.equipIndex2];
                break;
            case 16:  // 地图加载
                loadMap(stageId);
                break;
            case 2:  // 游戏初始化
                GameData.loadImages();
                PlayerStats.resetStats();
                // Without skipScene the saved game is read. A new game sets storyIndex -2, stage
                // "0" and chapter 0 with dialogue on, so draw starts with the chapter's story
                // commands.
                if (!skipScene) {
                    loadGame();
                } else {
                	storyIndex = -2;
                	stageId="0";
                    sceneName = "0";
                    GameData.chapter = 0;
                    GameData.dialogueEnabled = true;
                    PlayerStats.clearStats();
                }
                break;
            case 3:  // 角色资源加载
                loadRoleData();
                break;
            case 8:  // 道具资源加载
                loadItemData();
                break;
            case 10:  // 标题资源加载
                loadTitleData();
                break;
            case 1:  // 资源释放
                releaseResources();
                break;
            default:
                break;
        }
    }
 

    /**
     * Reads role.bin. First comes a byte count of sprite image names, each stored as a
     * "/images/<name>.png" path with its image slot left empty. Then comes an int count of actor
     * templates, each read by Sprite.load. The switch then fixes each template's kind and stats by
     * its position in the file.
     */
    final void loadRoleData() {
        InputStream is = getClass().getResourceAsStream("/data/role.bin");
        DataInputStream dis = new DataInputStream(is);

        try {
            int imageCount = dis.readByte();
            GameData.spriteImages = new Image[imageCount];
            GameData.imagePaths = new String[imageCount];
            for (int i = 0; i < imageCount; i++) {
                GameData.imagePaths[i] = "/images/" + dis.readUTF() + ".png";
            }

            int actorCount = dis.readInt();
            actorTemplates = new Sprite[actorCount];

            for (int actorIdx = 0; actorIdx < actorCount; actorIdx++) {
                actorTemplates[actorIdx] = new Sprite(this);
                actorTemplates[actorIdx].load(dis);

                // Kinds as this class uses them: 0 hero; 1 NPC whose frames cycle; 3 NPC updated
                // only by setState; 4 wandering NPC; 2 and 5 monsters that show a health bar and
                // can be hurt. Kinds 1, 3 and 4 can be talked to. For monsters, score is attack
                // power against the hero's defence, speed is defence against hero attacks, layer
                // caps the gold drop, colliders is the drop table, and blocked adds one to
                // storyIndex on death.
                switch (actorIdx) {
                    case 1:   
                    case 4:  
                    case 5:  
                    case 10:  
                    case 21:  
                    case 22: 
                    case 23: 
                    case 24:  
                    case 25:  
                    case 26:  
                        actorTemplates[actorIdx].kind = 1;
                        actorTemplates[actorIdx].moveStep = 4;
                        actorTemplates[actorIdx].animState = 2;
                        break;

                    // Template 37 also seeds effectActor, the shared attack-effect sprite, with
                    // row and column 0.
                    case 37:
                        effectActor.kind = 1;
                        effectActor.animState = 0;
                        effectActor.copyFrom(actorTemplates[actorIdx], 0, 0);
                        break;

                    case 2:
                    case 3:  
                    case 6:
                    case 35:
                    case 36:
                        actorTemplates[actorIdx].kind = 3;
                        actorTemplates[actorIdx].moveStep = 4;
                        actorTemplates[actorIdx].animState = 1;
                        actorTemplates[actorIdx].lastDirection = -1;
                        break;

                    // Stats for the hero template. The damage the hero deals and takes in
                    // checkActorAttack comes from PlayerStats tables, not from these fields.
                    case 0:   
                        actorTemplates[actorIdx].kind = 0;
                        actorTemplates[actorIdx].moveStep = 4;
                        actorTemplates[actorIdx].lastDirection = -1;
                        actorTemplates[actorIdx].score = 1700;
                        actorTemplates[actorIdx].maxHealth = 40;
                        actorTemplates[actorIdx].defense = 40;
                        actorTemplates[actorIdx].speed = 12;
                        actorTemplates[actorIdx].parts = new Part[4];
                        break;

                    case 7:    
                    case 27:  
                    case 28:  
                    case 29: 
                    case 30: 
                    case 31: 
                        actorTemplates[actorIdx].kind = 4;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        break;

                    case 8: {     // 哈利
                        actorTemplates[actorIdx].kind = 3;
                        actorTemplates[actorIdx].label = "哈利";
                        // hitWidth is the experience granted on death. health starts at
                        // maxHealth, of which the health bar shows the percentage.
                        actorTemplates[actorIdx].hitWidth = 50000;
                        actorTemplates[actorIdx].maxHealth = 50000;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 40;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].layer = 10000;
                        actorTemplates[actorIdx].score = 70;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].parts = new Part[2];
                        
                        // parts[0] drives the special attack. updateActor counts plain attacks
                        // against resetCount, and period sets the timer that checkEffectHit and
                        // checkActorAttack arm.
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].value= 200;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        actorTemplates[actorIdx].parts[1] = new Part();
                        actorTemplates[actorIdx].parts[1].value= 300;
                        actorTemplates[actorIdx].parts[1].period = 3;
                        actorTemplates[actorIdx].parts[1].resetCount = 5;
                       

                        break;
                    }
                    case 9: {    // 流寇 
                        actorTemplates[actorIdx].kind = 2;
                        actorTemplates[actorIdx].label = "流寇";
                        actorTemplates[actorIdx].hitWidth = 25;
                        actorTemplates[actorIdx].maxHealth = 88;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 10;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].layer = 20;
                        actorTemplates[actorIdx].score = 15;
                        actorTemplates[actorIdx].lastDirection = -2;
                        // Drop table rows are {item id, percent, count}. Here item 9 drops on a
                        // roll of at most 30, and item 11 on a roll of at most 20, one of each.
                        int[][] colliders = {{9, 30, 1}, {11, 20, 1}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                     case 11: {    // 刀手
                        actorTemplates[actorIdx].kind = 2;
                        actorTemplates[actorIdx].label = "刀手";
                        actorTemplates[actorIdx].hitWidth = 1200;
                        actorTemplates[actorIdx].maxHealth = 1750;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 25;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].layer = 50;
                        actorTemplates[actorIdx].score = 65;
                        actorTemplates[actorIdx].lastDirection = -2;
                        int[][] colliders = {{10, 20, 2}, {12, 20, 1}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }

                    case 12: {  // 幻琳
                        actorTemplates[actorIdx].kind = 1;
                        actorTemplates[actorIdx].label = "幻琳";
                        actorTemplates[actorIdx].hitWidth = 5000;
                        actorTemplates[actorIdx].maxHealth = 19000;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 20;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].layer = 20;
                        actorTemplates[actorIdx].score = 60;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].value= 200;
                        actorTemplates[actorIdx].parts[0].period = 1;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        break;
                    }
                    case 13: {   // 石长老
                        actorTemplates[actorIdx].kind = 3;
                        actorTemplates[actorIdx].label = "石长老";
                        actorTemplates[actorIdx].hitWidth = 4200;
                        actorTemplates[actorIdx].maxHealth = 75;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 20;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].layer = 500;
                        actorTemplates[actorIdx].score = 40;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].value= 120;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        break;
                    }
                    case 14: {
                        actorTemplates[actorIdx].kind = 2;
                        actorTemplates[actorIdx].label = "火兽";
                        actorTemplates[actorIdx].hitWidth = 600;
                        actorTemplates[actorIdx].maxHealth = 1200;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 20;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].layer = 100;
                        actorTemplates[actorIdx].score = 40;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].value= 50;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        int[][] colliders = {{9, 30, 3}, {11, 20, 3}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                     case 15: {
                        actorTemplates[actorIdx].kind = 2;
                        actorTemplates[actorIdx].label = "冰兽";
                        actorTemplates[actorIdx].hitWidth = 600;
                        actorTemplates[actorIdx].maxHealth = 1200;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 20;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].layer = 100;
                        actorTemplates[actorIdx].score = 40;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        // flagged with flagIndex 0 shows frame 0 of effectActor on the hero during
                        // this monster's special attack.
                        actorTemplates[actorIdx].parts[0].flagged = true;
                        actorTemplates[actorIdx].parts[0].flagIndex = 0;
                        actorTemplates[actorIdx].parts[0].value= 50;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        int[][] colliders = {{9, 30, 3}, {11, 20, 3}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                     case 16: {
                        actorTemplates[actorIdx].kind = 2;
                        actorTemplates[actorIdx].label = "木兽";
                        actorTemplates[actorIdx].hitWidth = 600;
                        actorTemplates[actorIdx].maxHealth = 1200;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 20;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].layer = 100;
                        actorTemplates[actorIdx].score = 40;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].flagged = true;
                        actorTemplates[actorIdx].parts[0].flagIndex = 1;
                        actorTemplates[actorIdx].parts[0].value= 50;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        int[][] colliders = {{9, 30, 3}, {11, 20, 3}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                    case 17: {   // 妖兽王
                        actorTemplates[actorIdx].kind = 5;
                        actorTemplates[actorIdx].label = "妖兽王";
                        actorTemplates[actorIdx].hitWidth = 5000;
                        actorTemplates[actorIdx].maxHealth = 10000;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 50;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].layer = 500;
                        actorTemplates[actorIdx].score = 50;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].parts = new Part[2];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].flagged = true;
                        actorTemplates[actorIdx].parts[0].flagIndex = 0;
                        actorTemplates[actorIdx].parts[0].value= 200;
                        actorTemplates[actorIdx].parts[0].period = 1;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        actorTemplates[actorIdx].parts[1] = new Part();
                        actorTemplates[actorIdx].parts[1].flagged = true;
                        actorTemplates[actorIdx].parts[1].flagIndex = 1;
                        actorTemplates[actorIdx].parts[1].value= 200;
                        actorTemplates[actorIdx].parts[1].period = 1;
                        actorTemplates[actorIdx].parts[1].resetCount = 5;
                        
                        int[][] colliders = {{9, 30, 10}, {11, 30, 10}, {13, 30, 10}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                    case 18: {
                        actorTemplates[actorIdx].kind = 2;
                        actorTemplates[actorIdx].label = "土兽";
                        actorTemplates[actorIdx].hitWidth = 600;
                        actorTemplates[actorIdx].maxHealth = 1200;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 20;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].layer = 100;
                        actorTemplates[actorIdx].score = 40;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].value= 50;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        int[][] colliders = {{9, 30, 3}, {11, 20, 3}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                     case 19: {
                        actorTemplates[actorIdx].kind = 2;
                        actorTemplates[actorIdx].label = "金兽";
                        actorTemplates[actorIdx].hitWidth = 600;
                        actorTemplates[actorIdx].maxHealth = 1200;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 20;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].layer = 100;
                        actorTemplates[actorIdx].score = 40;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].value= 50;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        int[][] colliders = {{9, 20, 3}, {11, 20, 3}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                    case 20: {
                        actorTemplates[actorIdx].kind = 3;
                        actorTemplates[actorIdx].label = "僵尸镇长";
                        actorTemplates[actorIdx].hitWidth = 3000;
                        actorTemplates[actorIdx].maxHealth = 1500;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 30;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].layer = 200;
                        actorTemplates[actorIdx].score = 35;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].lastDirection = -2;
                        // Killing an actor with blocked set adds one to storyIndex in
                        // checkActorAttack.
                        actorTemplates[actorIdx].blocked = true;
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].flagged = true;
                        actorTemplates[actorIdx].parts[0].flagIndex = 2;
                        actorTemplates[actorIdx].parts[0].value= 50;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        int[][] colliders = {{9, 50, 3}, {11, 50, 3}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                    case 32: {
                        actorTemplates[actorIdx].kind = 2;
                        actorTemplates[actorIdx].label = "盗墓贼";
                        actorTemplates[actorIdx].hitWidth = 5000;
                        actorTemplates[actorIdx].maxHealth = 2500;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 30;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].layer = 300;
                        actorTemplates[actorIdx].score = 75;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].value= 150;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        int[][] colliders = {{10, 50, 2}, {12, 50, 2}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                    case 33: {
                        actorTemplates[actorIdx].kind = 5;
                        actorTemplates[actorIdx].label = "丁老大";
                        actorTemplates[actorIdx].hitWidth = 120;
                        actorTemplates[actorIdx].maxHealth = 500;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 12;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].layer = 50;
                        actorTemplates[actorIdx].score = 20;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].lastDirection = -2;
                        actorTemplates[actorIdx].blocked = true;
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].value= 25;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        int[][] colliders = {{9, 40, 2}, {11, 40, 2}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                     case 34: {
                        actorTemplates[actorIdx].kind = 2;
                        actorTemplates[actorIdx].label = "骷髅士兵";
                        actorTemplates[actorIdx].hitWidth = 450;
                        actorTemplates[actorIdx].maxHealth = 230;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 12;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].layer = 50;
                        actorTemplates[actorIdx].score = 50;
                        actorTemplates[actorIdx].lastDirection = -2;
                        int[][] colliders = {{9, 30, 1}, {11, 20, 1}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                    
                    // Any position not listed gets plain monster values. Only layer, score and the
                    // single part differ from position 9.
                    default: {
                        actorTemplates[actorIdx].kind = 2;
                        actorTemplates[actorIdx].label = "流寇";
                        actorTemplates[actorIdx].hitWidth = 25;
                        actorTemplates[actorIdx].maxHealth = 88;
                        actorTemplates[actorIdx].health = actorTemplates[actorIdx].maxHealth;
                        actorTemplates[actorIdx].speed = 10;
                        actorTemplates[actorIdx].moveStep = 2;
                        actorTemplates[actorIdx].animState = 2;
                        actorTemplates[actorIdx].layer = 50;
                        actorTemplates[actorIdx].score = 22;
                        actorTemplates[actorIdx].lastDirection = -2;
                        
                        actorTemplates[actorIdx].parts = new Part[1];
                        
                        actorTemplates[actorIdx].parts[0] = new Part();
                        actorTemplates[actorIdx].parts[0].value= 10;
                        actorTemplates[actorIdx].parts[0].period = 3;
                        actorTemplates[actorIdx].parts[0].resetCount = 5;
                        
                        int[][] colliders = {{9, 30, 1}, {11, 20, 1}};
                        actorTemplates[actorIdx].colliders = colliders;
                        break;
                    }
                }
            }

            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads item.bin. It starts with an int count of groups, each an int length followed by that
     * many ints. Then comes a byte count of items, each stored as byte id, name, description, byte
     * type and target, then shorts for price, attack, one further value, defence, HP restore, MP
     * restore, speed and luck. The byte count limits the catalogue to 127 items.
     */
    private void loadItemData() {
        InputStream is = getClass().getResourceAsStream("/data/item.bin");
        DataInputStream dis = new DataInputStream(is);

        try {
            int groupCount = dis.readInt();
            itemGroupsData = new int[groupCount][];

            for (int i = 0; i < groupCount; i++) {
                int groupSize = dis.readInt();
                itemGroupsData[i] = new int[groupSize];
                for (int j = 0; j < groupSize; j++) {
                    itemGroupsData[i][j] = dis.readInt();
                }
            }

            byte itemCount = dis.readByte();
            items = new InventoryItem[itemCount];

            for (int i = 0; i < itemCount; i++) {
                items[i] = new InventoryItem();
                items[i].itemId = dis.readByte();
                items[i].name = dis.readUTF();
                items[i].description = dis.readUTF();
                items[i].type = dis.readByte();
                items[i].target = dis.readByte();
                items[i].price = dis.readShort();
                items[i].attack = dis.readShort();
                // Consumes the short between attack and defence, which no item field takes, so the
                // fields after it stay aligned.
                dis.readShort();  
                items[i].defense = dis.readShort();
                items[i].hpRestore = dis.readShort();
                items[i].mpRestore = dis.readShort();
                items[i].speed = dis.readShort();
                items[i].luck = dis.readShort();
            }

            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads title.bin: byte counts of images and map-object animations, image paths under /images/
     * (each name carries its own extension, unlike role.bin's), then each FrameSequence.
     * mapObjects must be loaded before any map that uses objectLayer is drawn or walked.
     */
    final void loadTitleData() {
        InputStream is = getClass().getResourceAsStream("/data/title.bin");
        DataInputStream dis = new DataInputStream(is);

        try {
            byte imageCount = dis.readByte();
            byte animCount = dis.readByte();
            GameData.overlayImages = new Image[imageCount];
            GameData.altImagePaths = new String[imageCount];

            for (int i = 0; i < imageCount; i++) {
                GameData.altImagePaths[i] = "/images/" + dis.readUTF();
            }

            mapObjects = new FrameSequence[animCount];
            for (int i = 0; i < animCount; i++) {
                mapObjects[i] = new FrameSequence();
                mapObjects[i].read(dis);
            }

            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "/data/<stageId>.map" and rebuilds every per-map structure. The layout is: an 8-byte
     * long; bytes for columns, rows, tile width, tile height, image count and actor count; image
     * names, loaded at once; SingleFrame tile sprites; four bytes per cell; dialog scripts; actor
     * text events; the scene table. actorTemplates must be loaded first and are dropped at the
     * end, so each map load needs a fresh loadRoleData.
     */
    public final void loadMap(String stageId) {
        InputStream is = getClass().getResourceAsStream("/data/" + stageId + ".map");
        DataInputStream dis = new DataInputStream(is);

        try {
            long timestamp = dis.readLong();

            mapColumns = dis.readByte();
            mapRows = dis.readByte();
            tileWidth = dis.readByte();
            tileHeight = dis.readByte();
            byte imageCount = dis.readByte();
            byte actorCount = dis.readByte();

            backgroundLayer = new byte[mapRows][mapColumns];
            objectLayer = new byte[mapRows][mapColumns];
            actorLayer = new byte[mapRows][mapColumns];
            terrainLayer = new byte[mapRows][mapColumns];

            GameData.frameImages = new Image[imageCount];
           
            for (int j = 0; j < imageCount; j++) {
                GameData.frameImages[j] = Image.createImage("/images/" + dis.readUTF());
            }

            byte spriteCount = dis.readByte();
            tileSprites = new SingleFrame[spriteCount];
            for (int k = 0; k < spriteCount; k++) {
                tileSprites[k] = new SingleFrame();
                tileSprites[k].read(dis);
            }

            int actorIdx = 0;
            actors = new Sprite[actorCount];
            actorDirections = new int[actorCount];
            actorLastActionTime = new long[actorCount];
            actorNeedsRepath = new boolean[actorCount];
            actorAttackTime = new long[actorCount];

            // Sized at 16 pixels per tile, the same scale updateCamera clamps to. Black shows
            // through wherever the background value is 0.
            mapBuffer = Image.createImage(mapColumns << 4, mapRows << 4);
            mapBufferGraphics = mapBuffer.getGraphics();
            mapBufferGraphics.setColor(0);
            mapBufferGraphics.fillRect(0, 0, mapColumns << 4, mapRows << 4);

            // Cells are read row by row, each as terrain, actor, object and background bytes in
            // that order.
            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapColumns; col++) {
                    terrainLayer[row][col] = dis.readByte();
                    actorLayer[row][col] = dis.readByte();
                    objectLayer[row][col] = dis.readByte();
                    backgroundLayer[row][col] = dis.readByte();
 
                    if (backgroundLayer[row][col] != 0) {
                        tileSprites[backgroundLayer[row][col] - 1].draw(mapBufferGraphics, col * tileWidth, row * tileHeight);
                    }
                    
                    // Actors are numbered in the order their cells are met, so the top-left actor
                    // cell becomes actor 0, the hero. The cell's value changes from template index
                    // plus one to actor index plus one. The header's actor count must be at least
                    // the number of such cells.
                    if (actorLayer[row][col] > 0) {
                        actors[actorIdx] = new Sprite(this);
                        actors[actorIdx].copyFrom(actorTemplates[actorLayer[row][col] - 1], row, col);
                        actorLayer[row][col] = (byte) (actorIdx + 1);
                        actorIdx++;
                    }
                }
            }

            byte dialogCount = dis.readByte();
            dialogLines = new String[dialogCount];
            for (int k = 0; k < dialogCount; k++) {
                dialogLines[k] = dis.readUTF();
            }

            // Each event is a row, a column and a text count, followed by that many scripts
            // attached to the actor at that cell. The test "above 1" excludes empty cells and the
            // hero, whose value is 1.
            byte eventCount = dis.readByte();
            for (int k = 0; k < eventCount; k++) {
                byte row = dis.readByte();
                byte col = dis.readByte();
                byte textCount = dis.readByte();

                if (actorLayer[row][col] > 1) {
                    actors[actorLayer[row][col] - 1].setTextCount(textCount);
                    for (int m = 0; m < textCount; m++) {
                        actors[actorLayer[row][col] - 1].addText(dis.readUTF());
                    }
                }
            }

            // Five strings per row, in the column order that stepActor and sceneTable's readers
            // expect.
            byte sceneCount = dis.readByte();
            sceneTable = new String[sceneCount][5];
            for (int k = 0; k < sceneCount; k++) {
                for (int m = 0; m < sceneTable[k].length; m++) {
                    sceneTable[k][m] = dis.readUTF();
                }
            }

            // 释放临时角色数据
            for (int k = 0; k < actorTemplates.length; k++) {
                actorTemplates[k] = null;
            }
            actorTemplates = null;

            dis.close();
        } catch (IOException e) {
        	System.out.println(1);
        	e.printStackTrace();
        	System.out.println(2);
        	System.out.println(e.toString());
        }
    }


    /**
     * Centres the camera on focusActorIndex unless a script is panning it. It then clamps the view
     * to the map's pixel size, with the screen as the view.
     */
    public final void updateCamera() {
        if (!cameraFollowing) {
            cameraX = actors[focusActorIndex].posX - GameData.screenWidth / 2;
            cameraY = actors[focusActorIndex].posY - GameData.screenHeight / 2;
        }

        // Clamps keep the view inside the map. For example, a 40-column map on a 240-pixel screen
        // allows cameraX from 0 to 640 - 240 = 400.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > (mapColumns << 4) - GameData.screenWidth) {
            cameraX = (mapColumns << 4) - GameData.screenWidth;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > (mapRows << 4) - GameData.screenHeight) {
            cameraY = (mapRows << 4) - GameData.screenHeight;
        }

        GameWorld controle = this;
        
        // Shake is applied after clamping, so the view can move up to shakeAmount pixels past the
        // map edge for one frame.
        if (controle.shakeTicks > 0) {
            controle.shakeTicks--;
            if (controle.shakeTicks % 2 == 0) {
                controle.cameraY += controle.shakeAmount;
            } else {
                controle.cameraY -= controle.shakeAmount;
            }
        }
        
        // Column range: it starts 100 tiles left of the view and ends 100 pixels past it. Rows
        // start at the view's top and end 100 pixels below it. Example: cameraX 320, tileWidth 16
        // and a screen 240 wide give columns 0 (20 - 100, clamped) to 42, then capped at
        // mapColumns.
        firstVisibleColumn = cameraX / tileWidth - 100;
        if (firstVisibleColumn < 0) {
            firstVisibleColumn = 0;
        }
        
        lastVisibleColumn = (cameraX + GameData.screenWidth + 100) / tileWidth + 1;
        if (lastVisibleColumn > mapColumns) {
            lastVisibleColumn = mapColumns;
        }
        
        firstVisibleRow = cameraY / tileHeight;
        lastVisibleRow = (cameraY + GameData.screenHeight + 100) / tileHeight + 1;
        if (lastVisibleRow > mapRows) {
            lastVisibleRow = mapRows;
        }
    }

 
    /**
     * Draws one frame and advances the running script. In chapter story mode it draws only the
     * script step. Otherwise it draws in this order: background buffer, monster names and health
     * bars, map objects and actors over the visible tiles, dim overlay, script step (dialogue,
     * choices, fades), HUD bars, banner and ticker, floating damage numbers, item bar.
     */
    public final void draw(Graphics g) {
        // Stat tables are indexed by level, so level 0 is raised to 1 before any lookup.
        if (PlayerStats.level == 0) {
            PlayerStats.level = 1;
        }
        // While a chapter's story is on, its command comes from GameData.storyTexts[chapter],
        // copied into commandArgs every frame instead of parsed from a script string.
        if (GameData.dialogueEnabled) {
            inDialog = true;
            for (int i = 0; i < GameData.storyTexts[GameData.chapter].length; i++) {
                commandArgs[i] = GameData.storyTexts[GameData.chapter][i];
            }
            runScriptStep(g);
            return;
        }
        
        g.drawImage(mapBuffer, -cameraX, -cameraY, GameData.topLeft);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(GameData.titleFont);
        for (int k = 0; k < actors.length; k++) {
            // Only monsters (kinds 2 and 5) that are alive and not removed on this stage get a
            // name and a health bar, drawn 15 pixels left of the actor's position.
            if ((actors[k].kind == 2 || actors[k].kind == 5) && actors[k].health > 0 && !defeatedFlags[Integer.parseInt(stageId)][k]) {
                g.drawString(actors[k].label, actors[k].posX - cameraX - 15, actors[k].posY - cameraY + 6, GameData.topLeft);
                g.setColor(255, 0, 0);
                // Health percent becomes a bar up to 30 pixels wide. For example, health 44 of
                // maxHealth 88 gives 50%, which is 15 pixels.
                healthPercent = actors[k].health * 100 / actors[k].maxHealth;
                g.fillRect(actors[k].posX - cameraX - 15, actors[k].posY - cameraY, healthPercent * 3 / 10, 4);
                g.setColor(16777215);
                g.drawRect(actors[k].posX - cameraX - 15, actors[k].posY - cameraY, 30, 4);
            }
        }
        
        Graphics g0 = g;
        GameWorld controle = this;
        
        for (int row = firstVisibleRow; row < controle.lastVisibleRow; row++) {
            for (int col = controle.firstVisibleColumn; col < controle.lastVisibleColumn; col++) {
                if (controle.objectLayer[row][col] != 0) {
                    controle.mapObjects[controle.objectLayer[row][col] - 1].draw(g0, col * controle.tileWidth - controle.cameraX, row * controle.tileHeight - controle.cameraY);
                }
                
                // Actors are drawn in tile order, so lower rows cover upper ones. An actor other
                // than the hero whose delay has passed 60, or one flagged defeated, is cleared
                // from actorLayer instead of drawn, which also takes it out of collisions and hit
                // tests.
                if (controle.actorLayer[row][col] != 0) {
                    int actorIdx = controle.actorLayer[row][col] - 1;
                    
                    if (!(controle.actors[actorIdx].delay > 60 && actorIdx != 0)) {
                        // effectActor is drawn just before each visible actor while it is placed,
                        // so the following actor covers it.
                        if (controle.effectActor.posX != 0 && 0 != controle.effectActor.posY) {
                            controle.effectActor.draw(g0, controle.cameraX, controle.cameraY);
                        }

                        if (!controle.defeatedFlags[Integer.parseInt(stageId)][actorIdx]) {
                            controle.actors[actorIdx].draw(g0, controle.cameraX, controle.cameraY);
                            continue;
                        }
                    }
                    // 已消失或已倒下的角色移出图层
                    controle.actorLayer[row][col] = 0;
                }
            }
        }
        
        g0.setColor(0);
        g0.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        
        // Four clipped draws of overlayImage cover the bands above, below, left and right of a
        // square of side overlayAlpha centred on the hero's screen position, leaving that square
        // clear. Example: overlayAlpha 150 with the hero at screen y 200 gives a top band from 0
        // to 125 and a bottom band from 275.
        if (overlayShown) {
            Graphics g1 = g;
            GameWorld controle2 = this;
            
            g1.setClip(0, 0, GameCanvas.screenWidth, 
                      controle2.actors[0].posY + controle2.overlayAlpha / 2 - controle2.cameraY - controle2.overlayAlpha);
            g1.drawImage(controle2.overlayImage, 0, 0, GameData.topLeft);
            g1.setClip(0, controle2.actors[0].posY + controle2.overlayAlpha / 2 - controle2.cameraY, 
                      GameCanvas.screenWidth, GameCanvas.screenHeight - controle2.actors[0].posY + controle2.overlayAlpha / 2 + controle2.cameraY);
            g1.drawImage(controle2.overlayImage, 0, 0, GameData.topLeft);
            g1.setClip(0, controle2.actors[0].posY + controle2.overlayAlpha / 2 - controle2.cameraY - controle2.overlayAlpha, 
                      controle2.actors[0].posX - controle2.cameraX - controle2.overlayAlpha / 2, controle2.overlayAlpha);
            g1.drawImage(controle2.overlayImage, 0, 0, GameData.topLeft);
            g1.setClip(controle2.actors[0].posX - controle2.cameraX + controle2.overlayAlpha / 2, 
                      controle2.actors[0].posY + controle2.overlayAlpha / 2 - controle2.cameraY - controle2.overlayAlpha, 
                      GameCanvas.screenWidth - controle2.actors[0].posX + controle2.cameraX - controle2.overlayAlpha / 2, 
                      controle2.overlayAlpha);
            g1.drawImage(controle2.overlayImage, 0, 0, GameData.topLeft);
            g1.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        
        runScriptStep(g);
        Graphics g2 = g;
        g2.setColor(16711680);
        
        if (!inDialog) {
            GameWorld controle3 = this;
            
            // Each bar is clipped to half its percentage in pixels, so a full bar is 50 pixels
            // wide. For example, 30 HP of 120 is 25% and shows 12 pixels.
            int hpPercent = PlayerStats.hp * 100 / PlayerStats.maxHpTable[PlayerStats.level];
            int mpPercent = PlayerStats.mp * 100 / PlayerStats.maxMpTable[PlayerStats.level];
            
            g2.drawImage(GameData.bgImage, 0, 0, GameData.topLeft);
            g2.setClip(27, 8, hpPercent / 2, 10);
            g2.drawImage(GameData.hpBarImage, 27, 15, GameData.topLeft);
            g2.setClip(27, 19, mpPercent / 2, 10);
            g2.drawImage(GameData.iconImage, 24, 22, GameData.topLeft);
            g2.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g2.drawImage(PlayerStats.levelImage, 35, 5, GameData.center);
            
            // The banner lasts 3000 ms from the "b" command. Its box fits the wider of the title
            // and the quest text, plus 10 pixels on each side.
            if (System.currentTimeMillis() - controle3.lastMessageTime <= 3000L && controle3.messageVisible) {
                int taskWidth = GameData.titleFont.stringWidth(controle3.taskTitle);
                int questWidth = 0;
                
                if (GameData.selectedOption != -1) {
                    questWidth = GameData.titleFont.stringWidth(GameData.questTexts[GameData.selectedOption][1]);
                }
                
                int maxWidth = questWidth > taskWidth ? questWidth : taskWidth;
                
                GraphicsUtil.drawRoundBox(GameData.screenWidth / 2 - maxWidth / 2 - 10, GameData.screenHeight / 2 - 7, 
                                         maxWidth + 20, 2 * GameData.titleFontHeight + 10, g2);
                g2.setFont(GameData.titleFont);
                GraphicsUtil.drawShadowText(controle3.taskTitle, GameData.screenWidth / 2, GameData.screenHeight / 2, 
                                           GameData.topCenter, 16777215, g2);
                                           
                if (GameData.selectedOption != -1) {
                    GraphicsUtil.drawShadowText(GameData.questTexts[GameData.selectedOption][1], 
                                               GameData.screenWidth / 2, GameData.screenHeight / 2 + GameData.titleFontHeight, 
                                               GameData.topCenter, 16777215, g2);
                }
                
            } else {
                controle3.messageVisible = false;
            }
            
            if (controle3.messageScrolling) {
                g2.setColor(16248590);
                GraphicsUtil.drawRoundBox(0, GameData.screenHeight - 42, GameData.screenWidth - 1, 20, g2);
                g2.setFont(GameData.titleFont);
                GraphicsUtil.drawShadowText(controle3.messageText, GameData.screenWidth - controle3.messageScrollX, 
                                           GameData.screenHeight - 40, GameData.topLeft, 16777215, g2);
                
                // The ticker ends once messageScrollX reaches the text width plus the screen
                // width. For example, 120 pixels of text on a 240-pixel screen ends after 360 / 3
                // = 120 frames.
                if (controle3.messageScrollX < 
                    GameData.titleFont.stringWidth(controle3.messageText.substring(0, controle3.messageText.length()).trim()) + GameData.screenWidth) {
                    controle3.messageScrollX += 3;
                } else {
                    controle3.messageScrollX = 0;
                    controle3.messageScrolling = false;
                }
            }
        }
        
        g2.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        
        GameWorld controle4 = this;
        
        // Damage numbers from checkActorAttack sit on an actor's image field and are drawn centred
        // at origin, a point 50 pixels above where the actor was hit.
        for (int k = 0; k < controle4.actors.length; k++) {
            if (controle4.actors[k].image != null) {
                g2.drawImage(controle4.actors[k].image, controle4.actors[k].origin[0] - controle4.cameraX, 
                            controle4.actors[k].origin[1] - controle4.cameraY, GameData.center);
            }
        }
        
        if (!inDialog) {
            Graphics g3 = g;
            g.drawImage(GameData.magicBarImage, 0, GameData.screenHeight, GameData.bottomLeft);
            
            // Item-bar slots 0 and 1 are covered by leftImage when GameCanvas.hasRestorable
            // reports false for them.
            if (!GameCanvas.hasRestorable(0)) {
                g3.drawImage(GameData.leftImage, 148, GameData.screenHeight - GameData.magicBarImage.getHeight(), GameData.topLeft);
            }
            if (!GameCanvas.hasRestorable(1)) {
                g3.drawImage(GameData.leftImage, 174, GameData.screenHeight - GameData.magicBarImage.getHeight(), GameData.topLeft);
            }
        }
    }

    /**
     * Runs one frame of the command in commandArgs, and only while inDialog is set. Commands that
     * finish at once call runCurrentScript to parse the next one. Dialogue and choices wait for
     * the confirm key in onKey. Camera pans, walks, waits, fades and the story scroll return
     * without advancing until they are done, and the next frame calls this again.
     */
    private void runScriptStep(Graphics g) {
        if (inDialog) {
            g.fillRect(0, 0, GameData.screenWidth, blackBarHeight);
            g.fillRect(0, GameData.screenHeight - blackBarHeight, GameData.screenWidth, blackBarHeight);
            
            if (screenBlacked) {
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            }
            
            // Command "a" has two forms. With three arguments (portrait id, speaker, text) it
            // shows dialogue; with a fourth argument it shows a choice list.
            if (commandArgs[0].equals("a")) {
                if (commandArgs[4] == null) {
                    // 解析对话命令
                    String headId = commandArgs[1];
                    String speaker = commandArgs[2];
                    String dialogText = commandArgs[3];
                    
                    final String finalHeadId = headId;
                    final String finalSpeaker = speaker;
                    final String finalDialogText = dialogText;
                    final Graphics finalGraphics = g;
                    final GameWorld controle = this;
                    
                    if (controle.choiceAnimStep < 5) {
                        controle.choiceAnimStep++;
                        finalGraphics.setClip(5, GameData.screenHeight - 36 - controle.choiceAnimStep * 7, 320, controle.choiceAnimStep * 14);
                    }
                    
                    finalGraphics.drawImage(GameData.frame0Image, 5, GameData.screenHeight - 66, 0);
                    finalGraphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                    finalGraphics.drawImage(GameData.frame1Image, 5, GameData.screenHeight - 30 - controle.choiceAnimStep * 7, 0);
                    finalGraphics.drawImage(GameData.frame2Image, 5, GameData.screenHeight - 53 + controle.choiceAnimStep * 7, 0);
                    
                    if (controle.choiceAnimStep >= 5) {
                        // Wrapped once per dialogue, to the screen width less 29 pixels. onKey
                        // sets it back to null when the dialogue ends.
                        if (controle.wrappedLines == null) {
                            controle.wrappedLines = GraphicsUtil.wrapText(
                                finalDialogText, GameData.screenWidth - 29, GameData.titleFont);
                        }
                        
                        finalGraphics.setFont(GameData.titleFont);
                        
                        String displayName = finalSpeaker;
                        // The speaker "hero" is shown with the player's chosen name.
                        if (finalSpeaker.equals("hero")) {
                            displayName = PlayerStats.heroName;
                        }
                        
                        // 绘制说话人名称
                        GraphicsUtil.drawShadowText(displayName, 40, GameData.screenHeight - 75, 
                            GameData.topLeft, 
                            16777215, finalGraphics);
                        
                        // 打字机效果绘制对话文本
                        if (controle.lineRowOffset == 0) {
                            GraphicsUtil.drawShadowText(controle.wrappedLines[controle.lineIndex].substring(0, controle.charIndex),
                                10, GameData.screenHeight - 60, GameData.topLeft, 16777215, finalGraphics);
                        } else {
                            GraphicsUtil.drawShadowText(controle.wrappedLines[controle.lineIndex], 10, GameData.screenHeight - 60,
                                GameData.topLeft, 16777215, finalGraphics);
                            GraphicsUtil.drawShadowText(controle.wrappedLines[controle.lineIndex + 1].substring(0, controle.charIndex),
                                10, GameData.screenHeight - 60 + GameData.titleFontHeight, GameData.topLeft, 16777215, finalGraphics);
                        }
                        
                        // 处理逐字显示逻辑
                        if (controle.charIndex <= controle.wrappedLines[controle.lineIndex + controle.lineRowOffset].length() - 1) {
                            controle.charIndex++;
                        } else {
                            controle.lineRowOffset++;
                            if (controle.lineRowOffset <= 1 && controle.lineIndex + controle.lineRowOffset <= controle.wrappedLines.length - 1) {
                                controle.charIndex = 0;
                            } else {
                                controle.lineRowOffset--;
                                controle.lineComplete = true;
                            }
                        }
                    }
                    
                    // 绘制说话人头像
                    if (controle.choiceAnimStep >= 5) {
                        // Portraits are numbered from 1. An id outside 1 to headImages.length,
                        // such as the -1 used for scene-exit notices, shows no portrait.
                        if (0 < Integer.parseInt(finalHeadId) && Integer.parseInt(finalHeadId) <= GameData.headImages.length) {
                            g.drawImage(GameData.headImages[Integer.parseInt(finalHeadId) - 1], 
                                GameData.screenWidth, GameData.screenHeight - 65, GameData.bottomRight);
                        }
                    }
                    
                } else if (commandArgs[4] != null) {
                    // 解析选项列表
                    lineComplete = true;
                    // The option count is half the index of the first null argument.
                    // "a(1,Yes,2,No)" fills [1] to [4] and leaves [5] null, so choiceCount is 5 /
                    // 2 = 2. Options are drawn as the pairs "[k]:[k+1]", one font height apart,
                    // with the first pair at the top of the box.
                    inChoice = true;
                    
                    // 第一个空参数决定选项数
                    for (int k = 1; k < commandArgs.length; k++) {
                        if (commandArgs[k] == null) {
                            choiceCount = k / 2;
                            break;
                        }
                    }
                    
                    final String[] finalCommandArgs = commandArgs;
                    final Graphics finalGraphics = g;
                    final GameWorld controle = this;
                    
                    // 绘制选择框
                    GraphicsUtil.drawRoundBox(GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 1, 80,
                        GameData.titleFontHeight * 3 + 1, finalGraphics);
                    
                    // 绘制选择高亮
                    finalGraphics.setColor(14069604);
                    // The highlight bar moves one font height per option with choiceIndex. The box
                    // is always three font heights tall.
                    finalGraphics.fillRect(GameData.screenWidth / 2 - 40 + 2, 
                        GameData.screenHeight / 2 + 1 + controle.choiceIndex * GameData.titleFontHeight, 78, GameData.titleFontHeight - 2);
                    
                    // 绘制选择文本
                    finalGraphics.setColor(13331544);
                    finalGraphics.setFont(GameData.titleFont);
                    
                    for (int k = 1; k < finalCommandArgs.length; k += 2) {
                        if (finalCommandArgs[k] != null && finalCommandArgs[k + 1] != null) {
                            finalGraphics.drawString(
                                new StringBuffer().append(finalCommandArgs[k]).append(":").append(finalCommandArgs[k + 1]).toString(),
                                GameData.screenWidth / 2,
                                GameData.screenHeight / 2 + k / 2 * GameData.titleFontHeight,
                                GameData.topCenter
                            );
                        }
                    }
                }
            } else if (commandArgs[0].equals("b")) {
                // 任务提示
                messageVisible = true;
                // "b(1,id)" looks up the quest whose first field equals id and shows it as
                // accepted. Any other first argument shows a completion with no quest line. The
                // script continues at once.
                lastMessageTime = System.currentTimeMillis();
                
                if (commandArgs[1].equals("1")) {
                    taskTitle = "接收任务";
                    for (int k = 0; k < GameData.questTexts.length; k++) {
                        if (commandArgs[2].equals(GameData.questTexts[k][0])) {
                            GameData.selectedOption = k;
                            break;
                        }
                    }
                } else {
                    taskTitle = "完成任务";
                    GameData.selectedOption = -1;
                }
                runCurrentScript();
                
            } else if (commandArgs[0].equals("c")) {
                // 跳转命令
                // Gate command "c(n)": the script continues only when storyIndex equals n. After a
                // choice, commands are skipped up to the next "c" so the chosen branch's gate is
                // tested. Otherwise the script ends.
                if (storyIndex == Integer.parseInt(commandArgs[1])) {
                    runCurrentScript();
                } else if (inChoice) {
                    // 向后查找跳转目标
                    do {
                        runCurrentScript();
                    } while (commandArgs[0] == null || !commandArgs[0].equals("c"));
                } else {
                    resetScriptState();
                }
                
            } else if (commandArgs[0].equals("m")) {
                // 移动命令: steps the hero back against his own last step (-1/-2 and -3/-4 are
                // opposites), since any actor's step rewrites heroMoveDirection.
                actors[0].move(actors[0].lastDirection ^ 1, -1, 0);
                runCurrentScript();
                
            } else if (commandArgs[0].equals("d")) {
                // 设置剧情 idx
                storyIndex = Integer.parseInt(commandArgs[1]);
                runCurrentScript();
                
            } else if (commandArgs[0].equals("e")) {
                // 聚焦到角色
                int actorId = Integer.parseInt(commandArgs[1]);
                final GameWorld controle = this;
                
                // Pans 4 pixels per axis per frame towards the view centred on the actor and
                // clamped to the map. The script continues only when both axes match; from then on
                // the camera follows that actor.
                controle.cameraFollowing = true;
                int targetX = controle.actors[actorId].posX - GameData.screenWidth / 2;
                int targetY = controle.actors[actorId].posY - GameData.screenHeight / 2;
                
                if (targetX < 0) {
                    targetX = 0;
                } else if (targetX > (controle.mapColumns << 4) - GameData.screenWidth) {
                    targetX = (controle.mapColumns << 4) - GameData.screenWidth;
                }
                
                if (targetY < 0) {
                    targetY = 0;
                } else if (targetY > (controle.mapRows << 4) - GameData.screenHeight) {
                    targetY = (controle.mapRows << 4) - GameData.screenHeight;
                }
                
                if (controle.cameraX < targetX) {
                    controle.cameraX += 4;
                } else if (controle.cameraX > targetX) {
                    controle.cameraX -= 4;
                }
                
                if (controle.cameraY < targetY) {
                    controle.cameraY += 4;
                } else if (controle.cameraY > targetY) {
                    controle.cameraY -= 4;
                }
                
                if (controle.cameraX == targetX && controle.cameraY == targetY) {
                    controle.focusActorIndex = actorId;
                    controle.cameraFollowing = false;
                    controle.runCurrentScript();
                }
                
            } else if (commandArgs[0].equals("w")) {
                // 行走到位置
                int actorId = Integer.parseInt(commandArgs[1]);
                final int targetCol = Integer.parseInt(commandArgs[2]);
                final int targetRow = Integer.parseInt(commandArgs[3]);
                
                final GameWorld controle = this;
                final int actorIdFinal = actorId;
                final int targetColFinal = targetCol;
                final int targetRowFinal = targetRow;
                
                // 水平方向移动
                if (controle.actors[actorIdFinal].posX / controle.tileWidth < targetColFinal) {
                    controle.stepActor(actorIdFinal, -4);
                    if (controle.actors[actorIdFinal].posX / controle.tileWidth < targetColFinal) {
                        return;
                    }
                } else if (controle.actors[actorIdFinal].posX / controle.tileWidth > targetColFinal) {
                    controle.stepActor(actorIdFinal, -3);
                    if (controle.actors[actorIdFinal].posX / controle.tileWidth > targetColFinal) {
                        return;
                    }
                }
                
                // 垂直方向移动
                if (controle.actors[actorIdFinal].posY / controle.tileHeight < targetRowFinal) {
                    controle.stepActor(actorIdFinal, -2);
                    if (controle.actors[actorIdFinal].posY / controle.tileHeight < targetRowFinal) {
                        return;
                    }
                } else if (controle.actors[actorIdFinal].posY / controle.tileHeight > targetRowFinal) {
                    controle.stepActor(actorIdFinal, -1);
                    if (controle.actors[actorIdFinal].posY / controle.tileHeight > targetRowFinal) {
                        return;
                    }
                }
                
                controle.runCurrentScript();
                
            } else if (commandArgs[0].equals("h")) {
                // 等待命令
                long waitTime = Long.parseLong(commandArgs[1]);
                // Waits until the given number of milliseconds has passed since this command was
                // parsed. For example, "h(500)" holds the script for half a second of frames.
                if (System.currentTimeMillis() - scriptStartTime >= waitTime) {
                    runCurrentScript();
                }
                
            } else if (commandArgs[0].equals("j")) {
                // 角色状态变化
                int actorId = Integer.parseInt(commandArgs[1]);
                int stateValue = Integer.parseInt(commandArgs[2]);
                
                final int actorIdFinal = actorId;
                final int stateValueFinal = stateValue;
                final GameWorld controle = this;
                
                // Turns an actor without moving it: 0 up, 1 down, 2 left, 3 right (the left pose
                // mirrored). Both the pose and lastDirection are set, so later setActorAnim calls
                // pick the matching attack pose.
                switch (stateValueFinal) {
                    case 0:
                        controle.actors[actorIdFinal].setState(2, 0, 0);
                        controle.actors[actorIdFinal].lastDirection = -1;
                        break;
                    case 1:
                        controle.actors[actorIdFinal].setState(0, 0, 0);
                        controle.actors[actorIdFinal].lastDirection = -2;
                        break;
                    case 2:
                        controle.actors[actorIdFinal].setState(1, 0, 0);
                        controle.actors[actorIdFinal].lastDirection = -3;
                        break;
                    case 3:
                        controle.actors[actorIdFinal].setState(1, 1, 0);
                        controle.actors[actorIdFinal].lastDirection = -4;
                        break;
                }
                
                runCurrentScript();
                
            } else if (commandArgs[0].equals("k")) {
                // 道具操作
                int actionType = Integer.parseInt(commandArgs[1]);
                int itemId = Integer.parseInt(commandArgs[2]);
                int itemCount = Integer.parseInt(commandArgs[3]);
                // changeItem decides whether the script continues: actions 0 and 3 continue it,
                // and actions 1 and 2 do not.
                changeItem(actionType, itemId, itemCount);
                
            } else if (commandArgs[0].equals("4")) {
                // 获得金钱
                int goldAmount = Integer.parseInt(commandArgs[1]);
                final GameWorld controle = this;
                
                // Adds gold and announces it on the ticker, then continues at once.
                PlayerStats.gold += goldAmount;
                controle.messageText = new StringBuffer().append("获得:").append(goldAmount).append("两").toString();
                controle.messageScrolling = true;
                controle.runCurrentScript();
                
            } else if (commandArgs[0].equals("o")) {
                // 调整摄像机位置
                int targetCol = Integer.parseInt(commandArgs[1]);
                int targetRow = Integer.parseInt(commandArgs[2]);
                final int targetColFinal = targetCol;
                final int targetRowFinal = targetRow;
                final GameWorld controle = this;
                
                // Pans like "e" but towards a tile, at 4 pixels per axis per frame, and continues
                // when it arrives. cameraFollowing stays true afterwards.
                controle.cameraFollowing = true;
                int targetX = targetColFinal * controle.tileHeight - GameData.screenWidth / 2;
                int targetY = targetRowFinal * controle.tileWidth - GameData.screenHeight / 2;
                
                if (targetX < 0) {
                    targetX = 0;
                } else if (targetX > (controle.mapColumns << 4) - GameData.screenWidth) {
                    targetX = (controle.mapColumns << 4) - GameData.screenWidth;
                }
                
                if (targetY < 0) {
                    targetY = 0;
                } else if (targetY > (controle.mapRows << 4) - GameData.screenHeight) {
                    targetY = (controle.mapRows << 4) - GameData.screenHeight;
                }
                
                if (controle.cameraX < targetX) {
                    controle.cameraX += 4;
                } else if (controle.cameraX > targetX) {
                    controle.cameraX -= 4;
                }
                
                if (controle.cameraY < targetY) {
                    controle.cameraY += 4;
                } else if (controle.cameraY > targetY) {
                    controle.cameraY -= 4;
                }
                
                if (controle.cameraX == targetX && controle.cameraY == targetY) {
                    controle.runCurrentScript();
                }
                
            } else if (commandArgs[0].equals("t")) {
                // 特殊效果
                if (0 == Integer.parseInt(commandArgs[1])) {
                    // The argument passed on is this same "0", so fadeToBlack takes its letterbox
                    // branch.
                    fadeToBlack(g, commandArgs[1]);
                } else if (1 == Integer.parseInt(commandArgs[1])) {
                    if (!storyShown) {
                        GameData.emblemImage = GraphicsUtil.loadImage(new StringBuffer().append("showStory").append(GameData.chapter).toString());
                        storyShown = true;
                    }
                    drawStory(g, commandArgs[2]);
                } else if (2 == Integer.parseInt(commandArgs[1])) {
                    overlayImage = GraphicsUtil.createAlphaImage(0, 100, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    overlayShown = true;
                    overlayAlpha = Integer.parseInt(commandArgs[2]);
                    runCurrentScript();
                } else if (3 == Integer.parseInt(commandArgs[1])) {
                    overlayShown = false;
                    overlayImage = null;
                    runCurrentScript();
                }
                
            } else if (commandArgs[0].equals("x")) {
                // 淡入效果
                fadeFromBlack(g, commandArgs[1]);
                
            } else if (commandArgs[0].equals("y")) {
                // 设置角色位置
                int actorId = Integer.parseInt(commandArgs[1]);
                int col = Integer.parseInt(commandArgs[2]);
                int row = Integer.parseInt(commandArgs[3]);
                // Places an actor on a tile, turning column and row into pixels with the map's
                // tile size.
                setActorPosition(actorId, col * tileWidth, row * tileHeight);
                runCurrentScript();
                
            } else if (commandArgs[0].equals("3")) {
                // 加载道具组
                loadItemGroup(Integer.parseInt(commandArgs[1]));
                
            } else if (commandArgs[0].equals("v")) {
                // 角色消失
                int actorId = Integer.parseInt(commandArgs[1]);
                final GameWorld controle = this;
                
                // Removes an actor for good on this stage. It clears the actor's cell, flags it
                // defeated so draw keeps it off the layer, and empties its texts so it can no
                // longer be talked to.
                controle.actorLayer[controle.actors[actorId].posY / controle.tileHeight][controle.actors[actorId].posX / controle.tileWidth] = 0;
                controle.defeatedFlags[Integer.parseInt(stageId)][actorId] = true;
                controle.interactTargetIndex = actorId;
                controle.actors[controle.interactTargetIndex].setTextCount((byte) 0);
                controle.interactTargetIndex = -1;
                controle.runCurrentScript();
                
            } else if (commandArgs[0].equals("u")) {
                // 改变角色类型
                actors[Integer.parseInt(commandArgs[1])].kind = Integer.parseInt(commandArgs[2]);
                actors[Integer.parseInt(commandArgs[1])].animState = 0;
                runCurrentScript();
                
            } else if (commandArgs[0].equals("i")) {
                // 场景转换
                sceneName = commandArgs[1];
                // Scene change: stores sceneName and the spawn tile (times 16) for the next map,
                // sets the hero's facing, shows screen 15 and ends the script.
                spawnX = Integer.parseInt(commandArgs[2]) << 4;
                spawnY = Integer.parseInt(commandArgs[3]) << 4;
                actors[0].lastDirection = Integer.parseInt(commandArgs[4]);
                
                GameCanvas.switchScreen((byte) 15);
                resetScriptState();
            }
        }
    }

    /**
     * Adds or removes inventory items. Action 0 adds with a ticker message and continues the
     * script; 1 adds with a message only (drops); 2 adds silently (save loading); 3 removes the
     * whole stack whatever the count and continues the script. A held item gets count added to its
     * stack; otherwise a copy of the catalogue entry with this count is appended. Example: holding
     * 2 of item 5, changeItem(0, 5, 3) leaves a stack of 5.
     */
    public final void changeItem(int action, int itemId, int count) {
        if (action == 0 || action == 1 || action == 2) {
            if (action == 0 || action == 1) {
                messageText = new StringBuffer().append("获得:").append(items[itemId].name).append("x").append(count).toString();
                messageScrolling = true;
            }
            // The catalogue entry is copied, so changing a stack's count leaves items[] unchanged.
            InventoryItem newItem = new InventoryItem();
            InventoryItem template = items[itemId];
            newItem.itemId = template.itemId;
            newItem.name = template.name;
            newItem.description = template.description;
            newItem.count = template.count;
            newItem.type = template.type;
            newItem.target = template.target;
            newItem.price = template.price;
            newItem.attack = template.attack;
            newItem.defense = template.defense;
            newItem.hpRestore = template.hpRestore;
            newItem.mpRestore = template.mpRestore;
            newItem.speed = template.speed;
            newItem.luck = template.luck;
				newItem.count = count;
            for (int i = 0; i < PlayerStats.inventory.size(); i++) {
                InventoryItem existingItem = (InventoryItem) PlayerStats.inventory.elementAt(i);
                if (existingItem.itemId == itemId) {
                    existingItem.count += count;
                    if (action == 0) {
                        runCurrentScript();
                    }
                    return;
                }
            }
            PlayerStats.inventory.addElement(newItem);
        } else if (action == 3) {
            for (int i = 0; i < PlayerStats.inventory.size(); i++) {
                InventoryItem item = (InventoryItem) PlayerStats.inventory.elementAt(i);
                if (item.itemId == itemId) {
                    PlayerStats.inventory.removeElementAt(i);
                    if (action == 3) {
                        runCurrentScript();
                    }
                    return;
                }
            }
        }

        // Reached when an item was appended, or when action 3 found nothing to remove. In both
        // cases actions 0 and 3 still continue the script.
        if (action == 0 || action == 3) {
            runCurrentScript();
        }
    }

    /**
     * Moves an actor to a pixel position and keeps actorLayer in step: here col is pixel x and row
     * is pixel y. The old cell is cleared and actor index plus one is written into the new one, so
     * both positions must lie inside the map.
     */
    public final void setActorPosition(int actorId, int col, int row) {
        if (tileWidth != 0) {
            actorLayer[actors[actorId].posY / tileHeight][actors[actorId].posX / tileWidth] = 0;
            actors[actorId].posX = col;
            actors[actorId].posY = row;
            actorLayer[actors[actorId].posY / tileHeight][actors[actorId].posX / tileWidth] = (byte) (actorId + 1);
        }
    }

    /**
     * With an empty argument it covers the screen with four pie slices whose arcs grow 9 degrees
     * per frame, reaching 90 degrees each (a full circle) on the tenth frame. It then fills the
     * screen black, sets screenBlacked and continues. With "0" it grows the letterbox bars one
     * pixel per frame up to 20 before continuing.
     */
    private void fadeToBlack(Graphics g, String param) {
        if (param.equals("")) {
            if (storyScrollY < 10) {
                for (int k = 0; k < 4; k++) {
                    GraphicsUtil.drawPieSlice(GameData.screenWidth / 2 - 250, GameData.screenHeight / 2 + 250, 500, 500, k * 90, (storyScrollY + 1) * 9, true, 0, g);
                }
                storyScrollY++;
                return;
            }
            storyScrollY = 0;
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            screenBlacked = true;
        } else {
            if (Integer.parseInt(param) != 0) {
                return;
            }
            if (blackBarHeight < 20) {
                blackBarHeight++;
                return;
            }
        }
        runCurrentScript();
    }

    /**
     * Scrolls story text up 3 pixels per frame over the chapter emblem, starting three quarters of
     * the way down and clipped to the middle half of the screen. It ends once storyScrollY passes
     * the text height plus half the screen. For example, 4 lines of 12 pixels on a 320-pixel
     * screen end after 208, about 70 frames.
     */
    private void drawStory(Graphics g, String param) {
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(16777215);

        // Wrapped again every frame, to three fifths of the screen width.
        wrappedLines = GraphicsUtil.wrapText(param, GameData.screenWidth * 3 / 5, GameData.titleFont);
        if (storyScrollY > wrappedLines.length * GameData.titleFontHeight + GameData.screenHeight / 2) {
            storyScrollY = 0;
            GameData.emblemImage = null;
            wrappedLines = null;
            // Ending the chapter turns off story mode, ends the script and moves on to the next
            // chapter. After the last chapter, resources are freed and screen 6 is shown.
            GameData.dialogueEnabled = false;
            resetScriptState();
            GameData.chapter++;
            storyShown = false;
            if (GameData.chapter == GameData.storyTexts.length) {
                releaseResources();
                GameCanvas.switchScreen((byte) 6);
            }
            return;
        }

        g.drawImage(GameData.emblemImage, 0, 0, GameData.topLeft);
        storyScrollY += 3;
        g.setClip(0, GameData.screenHeight / 4, GameData.screenWidth, GameData.screenHeight / 2);

        for (int k = 0; k < wrappedLines.length; k++) {
            g.drawString(wrappedLines[k], GameData.screenWidth / 2,
                         GameData.screenHeight * 3 / 4 + k * GameData.titleFontHeight - storyScrollY, GameData.topCenter);
        }
    }

    /**
     * Mirror image of fadeToBlack. It clears screenBlacked first. With an empty argument it
     * shrinks the pie slices from 90 to 9 degrees over ten frames; with "0" it shrinks the
     * letterbox bars one pixel per frame. The script continues when the effect is done.
     */
    private void fadeFromBlack(Graphics g, String param) {
        screenBlacked = false;
        if (param.equals("")) {
            if (storyScrollY < 10) {
                for (int k = 0; k < 4; k++) {
                    GraphicsUtil.drawPieSlice(GameData.screenWidth / 2 - 250, GameData.screenHeight / 2 + 250, 500, 500, k * 90, (10 - storyScrollY) * 9, true, 0, g);
                }
                storyScrollY++;
                return;
            }
            storyScrollY = 0;
        } else {
            if (Integer.parseInt(param) != 0) {
                return;
            }
            if (blackBarHeight > 0) {
                blackBarHeight--;
                return;
            }
        }
        runCurrentScript();
    }

    /**
     * Copies one item group into currentItemGroup and shows screen 22. groupIndex must name a
     * group read from item.bin.
     */
    private void loadItemGroup(int groupIndex) {
        currentItemGroup = new int[itemGroupsData[groupIndex].length];
        for (int k = 0; k < itemGroupsData[groupIndex].length; k++) {
            currentItemGroup[k] = itemGroupsData[groupIndex][k];
        }
        GameCanvas.switchScreen((byte) 22);
    }


    /**
     * Parses the next command of script, starting at scriptReadPos, into commandArgs and moves
     * scriptReadPos past its ")". The name is the text before "(", and arguments are split on ","
     * with no quoting, so an argument can hold neither "," nor ")". Example: "d(3)h(500)" first
     * gives "d" with "3" and read position 4; the next call gives "h" with "500" and position 10;
     * the call after that finds the end.
     */
    private void parseCommand(String script) {
        // Set first so that the parsed command runs on the next draw. At the end of the script,
        // resetScriptState clears it again.
        inDialog = true;
        for (int k = 0; k < commandArgs.length; k++) {
            if (null != commandArgs[k]) {
                commandArgs[k] = null;
            }
        }

        scriptStartTime = System.currentTimeMillis();

        int paramIdx = 1;
        int startPos = 0;

        // At the end of the script, commandArgs stays empty and inDialog becomes false, which ends
        // the script.
        if (scriptReadPos >= script.length()) {
            resetScriptState();
            return;
        }

        for (int k = scriptReadPos; k < script.length(); k++) {
            if (script.substring(k, k + 1).equals("(")) {
                startPos = k + 1;
                commandArgs[0] = script.substring(scriptReadPos, k);
            } else if (script.substring(k, k + 1).equals(",")) {
                commandArgs[paramIdx] = script.substring(startPos, k);
                startPos = k + 1;
                paramIdx++;
            } else if (script.substring(k, k + 1).equals(")")) {
                commandArgs[paramIdx] = script.substring(startPos, k);
                scriptReadPos = k + 1;
                break;
            }
        }
    }

    /**
     * Advances to the next command, and does nothing while no script text is set.
     */
    public final void runCurrentScript() {
        if (currentScript != null) {
            parseCommand(currentScript);
        }
    }

    /**
     * Ends the script. currentScript is kept, but the read position goes back to 0, so running the
     * script again starts from its first command.
     */
    private void resetScriptState() {
        inChoice = false;
        inDialog = false;
        scriptReadPos = 0;
    }

    /**
     * Advances one actor by one frame according to its kind. Kind 1 cycles frames every 40 ticks,
     * kind 3 refreshes its state, and kind 4 wanders unless a script runs. Any other kind acts as
     * a monster: with delay 0 it attacks the hero when close and off cooldown, then chases within
     * sight range or wanders.
     */
    public final void updateActor(int actorId) {
        if (actors[actorId].kind == 1) {
            if (GameCanvas.tick % 40 == 0) {
                actors[actorId].nextFrame(actors[actorId].mirror, 0);
            }
        } else if (actors[actorId].kind == 3) {
            actors[actorId].setState(-1, actors[actorId].mirror, -1);
        } else if (actors[actorId].kind == 4) {
            
            if (!inDialog) {
            	wander(actorId);
            }
        } else {
            // 怪物行为
            if (actors[actorId].delay == 0) {
                
                // 尝试攻击玩家
                if (0 != actors[actorId].boundsHeight &&
                    Math.abs(actors[0].posX - actors[actorId].posX) < actors[actorId].lifeTime &&
                    Math.abs(actors[0].posY - actors[actorId].posY) < actors[actorId].lifeTime &&
                    System.currentTimeMillis() - actorAttackTime[actorId] > actors[actorId].maxLifeTime) {
                    
                    actorAttackTime[actorId] = System.currentTimeMillis();
                    
                    actors[actorId].pauseTimer = 2;
                    
                    if (actors[0].health >= 0) {
                        int actorIdx = actorId;
                        GameWorld controle = this;
                        
                        // The special attack comes when parts[0].remaining reaches 0. With one
                        // part and resetCount 5, the count goes to -1 after a special. The next
                        // attack refills it to 5, and five more bring it back to 0, so every
                        // seventh attack is special.
                        int activePart = 0;
                        Part[] parts = controle.actors[actorIdx].parts;
                        
                        if (parts != null && parts[0].remaining == 0) {
                            parts[0].triggered = true;
                            
                            if (parts[0].flagged) {
                                controle.effectActor.posX = controle.actors[0].posX;
                                controle.effectActor.posY = controle.actors[0].posY + 5;
                                controle.effectActor.animState = 0;
                                controle.effectActor.frameIndex = parts[0].flagIndex;
                            }
                            
                            controle.setActorAnim(actorIdx, 15, 0);
                            
                            activePart = 1;
                            if (activePart > parts.length - 1) {
                                activePart = 0;
                            } else {
                                // With a second part counting down instead, the first goes below
                                // zero as a lone part does, to be refilled on the next attack.
                                parts[0].remaining = -1;
                            }
                            
                        } else {
                            // A plain attack clears triggered on every part, so checkActorAttack
                            // treats the hit as plain, and it hides a flagged part's effect.
                            if (parts != null) {
                                for (int clearIdx = 0; clearIdx < parts.length; clearIdx++) {
                                    parts[clearIdx].triggered = false;
                                    
                                    if (parts[0].flagged) {
                                        controle.effectActor.posX = 0;
                                        controle.effectActor.posY = 0;
                                    }
                                }
                            }
                            controle.setActorAnim(actorIdx, 12, 0);
                        }
                        
                        // 减少剩余计数
                        if (parts != null) {
                            // A negative count refills to resetCount and any other count drops by
                            // one; for example, 3 becomes 2, and -1 becomes 5.
                            parts[activePart].remaining = 
                                parts[activePart].remaining < 0 ? 
                                parts[activePart].resetCount : 
                                parts[activePart].remaining - 1;
                        }
                    }
                }
                
                // 未处于攻击状态时追踪玩家或游走
                if (actors[actorId].pauseTimer != 2) {
                    // Chases when the hero is within boundsHeight on both axes, stepping along X
                    // first, then Y. The ±5-pixel slack stops the actor jittering around the hero.
                    if (Math.abs(actors[0].posX - actors[actorId].posX) < actors[actorId].boundsHeight &&
                        Math.abs(actors[0].posY - actors[actorId].posY) < actors[actorId].boundsHeight) {
                        
                        actorLastActionTime[actorId] = System.currentTimeMillis();
                        
                        // 转向玩家方向移动
                        if (actors[0].posX > actors[actorId].posX + 5) {
                        	stepActor(actorId, -4);
                        } else if (actors[0].posX < actors[actorId].posX - 5) {
                        	stepActor(actorId, -3);
                        } else if (actors[0].posY > actors[actorId].posY + 5) {
                        	stepActor(actorId, -2);
                        } else if (actors[0].posY < actors[actorId].posY - 5) {
                        	stepActor(actorId, -1);
                        } else {
                            // A blocked non-kind-5 actor that reached the hero sets boundsHeight to
                            // 0, which also ends its attacks.
                            if (actors[actorId].kind != 5) {
                                for (int dirIdx = 0; dirIdx < actors[actorId].directions.length; dirIdx++) {
                                    if (actors[actorId].directions[dirIdx]) {
                                        actors[actorId].boundsHeight = 0;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                    	wander(actorId);
                    }
                }
            }
        }
    }

    /**
     * Keeps walking in actorDirections[actorId]. A new direction is drawn when overlaps flagged a
     * block or repathIntervalMs has passed since the last choice. The loop redraws until the
     * direction differs from the old one, so a fresh actor with direction 0 takes its first draw.
     */
    private void wander(int actorId) {
        if (actorNeedsRepath[actorId] || 
            System.currentTimeMillis() - actorLastActionTime[actorId] > repathIntervalMs) {
            
            int directionIdx;
            do {
                // 随机选择不同方向
                directionIdx = GraphicsUtil.randomInt(1, 4);
            } while (actorDirections[actorId] == directionIdx);
            
            actorDirections[actorId] = directionIdx;
            actorLastActionTime[actorId] = System.currentTimeMillis();
            actorNeedsRepath[actorId] = false;
        }
        
        // 执行移动
        switch (actorDirections[actorId]) {
            case 1:
                stepActor(actorId, -1);  // 上
                break;
            case 2:
                stepActor(actorId, -2);  // 下
                break;
            case 3:
                stepActor(actorId, -3);  // 左
                break;
            case 4:
                stepActor(actorId, -4);  // 右
                break;
        }
    }

    /**
     * Plays the hurt pose for the given direction and sets pauseTimer 3. Left and right use state
     * 7 (mirrored for right), down uses 6 and up uses 8; any other command only sets the pause.
     */
    public final void moveActor(int actorId, int command) {
        actors[actorId].pauseTimer = 3;
        
        switch (command) {
            case -4:
                actors[actorId].setState(7, 1, 0);
                return;
            case -3:
                actors[actorId].setState(7, 0, 0);
                return;
            case -2:
                actors[actorId].setState(6, 0, 0);
                return;
            case -1:
                actors[actorId].setState(8, 0, 0);
                return;
        }
    }

    /**
     * Moves an actor one step (-1 up, -2 down, -3 left, -4 right) and undoes the step on a
     * collision. The actorLayer cell ahead is checked first. If it is empty, the actor's box is
     * tested against blocking terrain, map-object boxes and other actors' boxes over the visible
     * tiles. Only the hero, outside scripts, then checks its terrain tile for scene exits or
     * dialog scripts.
     */
    public final void stepActor(int actorId, int command) {
        byte mapEvent;
        
        while (true) {
            // The actor's own cell is cleared first, so it never collides with itself.
            actorLayer[actors[actorId].posY / tileHeight][actors[actorId].posX / tileWidth] = 0;
            
            int animationMode = 0;

            // 根据移动命令设置动画状态
            switch (command) {
                // Records the opposite command, used to step back, and the matching slot of
                // directions[] for overlaps to mark.
                case -4:
                    animationMode = 1;
                    actors[actorId].setState(1, animationMode, 0);
                    heroMoveDirection = -3;
                    heroMoveDirIndex = 3;
                    break;
                case -3:
                    actors[actorId].setState(1, animationMode, 0);
                    heroMoveDirection = -4;
                    heroMoveDirIndex = 1;
                    break;
                case -2:
                    actors[actorId].setState(0, animationMode, 0);
                    heroMoveDirection = -1;
                    heroMoveDirIndex = 2;
                    break;
                case -1:
                    actors[actorId].setState(2, animationMode, 0);
                    heroMoveDirection = -2;
                    heroMoveDirIndex = 0;
                    break;
            }
            
            actors[actorId].move(command, 1, actorId);
            
            // 检测与地形和其他角色的碰撞
            boolean collisionDetected;

            // An occupied destination cell is a collision without any box test. If the hero walked
            // into an NPC (kind 1, 3 or 4), that NPC also becomes the talk target.
            if (actorLayer[actors[actorId].posY / tileHeight][actors[actorId].posX / tileWidth] > 0) {
                collisionDetected = true;
                if (actorId == 0 && (actors[actorLayer[actors[actorId].posY / tileHeight][actors[actorId].posX / tileWidth] - 1].kind == 1 ||
                    actors[actorLayer[actors[actorId].posY / tileHeight][actors[actorId].posX / tileWidth] - 1].kind == 3 ||
                    actors[actorLayer[actors[actorId].posY / tileHeight][actors[actorId].posX / tileWidth] - 1].kind == 4)) {
                    interactTargetIndex = actorLayer[actors[actorId].posY / tileHeight][actors[actorId].posX / tileWidth] - 1;
                }
            } else {
                int checkX = actors[actorId].posX + actors[actorId].getFrameData()[0];
                int checkY = actors[actorId].posY + actors[actorId].getFrameData()[1];
                int checkWidth = actors[actorId].getFrameData()[2];
                int checkHeight = actors[actorId].getFrameData()[3];
                boolean collisionFound = false;
                
                for (int row = firstVisibleRow; row < lastVisibleRow && !collisionFound; row++) {
                    for (int col = firstVisibleColumn; col < lastVisibleColumn; col++) {
                        // Negative terrain blocks, except -100 to -122, which are exits and can be
                        // walked onto.
                        if ((terrainLayer[row][col] > -100 || terrainLayer[row][col] < -122)
                                && terrainLayer[row][col] < 0 && overlaps(checkX, checkY, checkWidth, checkHeight,
                                    col * tileWidth, row * tileHeight, tileWidth, tileHeight, actorId)) {
                            collisionFound = true;
                            break;
                        }
                        if (objectLayer[row][col] != 0 && 
                                 overlaps(checkX, checkY, checkWidth, checkHeight,
                                         col * tileWidth + mapObjects[objectLayer[row][col] - 1].getCurrentBox()[0],
                                         row * tileHeight + mapObjects[objectLayer[row][col] - 1].getCurrentBox()[1],
                                         mapObjects[objectLayer[row][col] - 1].getCurrentBox()[2],
                                         mapObjects[objectLayer[row][col] - 1].getCurrentBox()[3], actorId)) {
                            collisionFound = true;
                            break;
                        }
                        if (actorLayer[row][col] > 0 && actorLayer[row][col] - 1 != actorId) {
                            int otherActorId = actorLayer[row][col] - 1;
                            if (overlaps(checkX, checkY, checkWidth, checkHeight,
                                    actors[otherActorId].posX + actors[otherActorId].getFrameData()[0],
                                    actors[otherActorId].posY + actors[otherActorId].getFrameData()[1],
                                    actors[otherActorId].getFrameData()[2],
                                    actors[otherActorId].getFrameData()[3], actorId)) {
                                if (actorId == 0 && (actors[otherActorId].kind == 1 ||
                                    actors[otherActorId].kind == 3 || actors[otherActorId].kind == 4)) {
                                    interactTargetIndex = otherActorId;
                                }
                                collisionFound = true;
                                break;
                            }
                        }
                    }
                }
                
                collisionDetected = collisionFound;
            }
            
            // 碰撞处理
            if (collisionDetected) {
                // Steps back the way it came, using the opposite command recorded above.
                actors[actorId].move(heroMoveDirection, -1, actorId);
            } else if (actorId == 0) {
                interactTargetIndex = -1;
            }
            
            // Written back whether or not the step stood.
            actorLayer[actors[actorId].posY / tileHeight][actors[actorId].posX / tileWidth] = (byte) (actorId + 1);
            
            if (inDialog || actorId != 0) {
                return;
            }
            
            // 检查地形事件
            mapEvent = terrainLayer[(actors[actorId].posY - 1) / tileHeight][actors[actorId].posX / tileWidth];
            
            if (mapEvent > -100 || mapEvent < -122) {
                break;
            }
            
            // An exit value from -100 to -122 picks sceneTable row |v| - 100. For example, -103
            // uses row 3, whose spawn column and row are turned into pixels.
            int eventTriggerId = Math.abs(mapEvent) - 100;
            spawnX = Integer.parseInt(sceneTable[eventTriggerId][1]) << 4;
            spawnY = Integer.parseInt(sceneTable[eventTriggerId][2]) << 4;
            
            // Passing needs storyIndex to be at least the row's required value. Otherwise the
            // row's text is shown as a system message, and the loop runs again with the opposite
            // command to push the hero back. That second pass returns early, because parseCommand
            // has set inDialog.
            if (storyIndex >= Integer.parseInt(sceneTable[eventTriggerId][3])) {
                sceneName = sceneTable[eventTriggerId][0];
                GameCanvas.switchScreen((byte) 15);
                return;
            }
            currentScript = new StringBuffer()
                .append("a(-1,系统,").append(sceneTable[eventTriggerId][4]).append(")").toString();
            parseCommand(currentScript);
            // 剧情未达到要求时把英雄按反方向退回
            command = heroMoveDirection;
            actorId = 0;
        }
        
        // A positive terrain value v runs dialogLines[v - 1] as the current script.
        if (mapEvent > 0) {
            currentScript = dialogLines[mapEvent - 1];
            parseCommand(currentScript);
        }
    }

    /**
     * Runs the talk target's texts in order. Texts that start with an unmet "c" gate are skipped,
     * so the first text that has no gate, or whose gate matches storyIndex, is the one shown.
     * Returns false when there is no target, so the confirm key attacks instead.
     */
    private boolean runTriggeredScript() {
        if (interactTargetIndex >= 0) {
            if (actors[interactTargetIndex] == null) {
                return false;
            }
            
            String eventScript;
            
            for (int k = 0; k < actors[interactTargetIndex].getTextCount(); k++) {
                eventScript = actors[interactTargetIndex].getText(k);
                if (eventScript == null) {
                    return false;
                }

                currentScript = eventScript;
                parseCommand(currentScript);

                // Only the first command is parsed here. A matching gate is left in commandArgs,
                // and on the next draw runScriptStep passes it and continues the script.
                if (commandArgs[0].equals("c")) {
                    if (Integer.parseInt(commandArgs[1]) == storyIndex) {
                        return true;
                    }
                    resetScriptState();
                } else {
                    return true;
                }
            }
            // When every text was gated off it still returns true, so no attack starts.
            return true;
        }
        return false;
    }

    /**
     * Picks a pose from a base state by facing: down uses the base, left base + 1, right base + 1
     * mirrored, and up base + 2. Bases used in this class are 6 hurt, 9 death, 12 plain attack,
     * and 15 and 18 for skills and specials. Example: base 12 facing up gives state 14. Any other
     * facing leaves the state unchanged.
     */
    public final void setActorAnim(int actorId, int stateIndex, int subState) {
        switch (actors[actorId].lastDirection) {
            case -4:
                actors[actorId].setState(stateIndex + 1, 1, 0);
                return;
            case -3:
                actors[actorId].setState(stateIndex + 1, 0, 0);
                return;
            case -2:
                actors[actorId].setState(stateIndex, 0, 0);
                return;
            case -1:
                actors[actorId].setState(stateIndex + 2, 0, 0);
                break;
        }
    }

    /**
     * Tests the placed effect sprite's attack box against the hero's box. On a hit while the hero
     * lives, it arms parts[0] with a timer of period * 1000 / frameRate, or 1 when period is 1;
     * for example, period 3 at frameRate 20 gives 150. HP is not changed here. When HP is already
     * 0 or less, the death pose is set and delay becomes 1.
     */
    public final void checkEffectHit(int attackerId) {
        Part[] parts = actors[attackerId].parts;
        
        hitBoxX = effectActor.posX + effectActor.getFrameDataAt()[0];
        hitBoxY = effectActor.posY + effectActor.getFrameDataAt()[1];
        hitBoxW = effectActor.getFrameDataAt()[2];
        hitBoxH = effectActor.getFrameDataAt()[3];
        targetBoxX = actors[0].posX + actors[0].getFrameData()[0];
        targetBoxY = actors[0].posY + actors[0].getFrameData()[1];
        targetBoxW = actors[0].getFrameData()[2];
        targetBoxH = actors[0].getFrameData()[3];
        
        if (overlaps(hitBoxX, hitBoxY, hitBoxW, hitBoxH, targetBoxX, targetBoxY, targetBoxW, targetBoxH, attackerId)) {
            if (PlayerStats.hp > 0) {
                parts[0].active = true;
                parts[0].timer = (1 != parts[0].period) ? (parts[0].period * 1000 / GameCanvas.frameRate) : parts[0].period;
            }
            
            if (PlayerStats.hp <= 0) {
                setActorAnim(0, 9, 0);
                actors[0].delay = 1;
            }
        }
    }

    /**
     * Tests the attacker's current attack box against each other actor on the visible tiles and
     * resolves only the first overlap, returning true. A hit on the hero either arms a triggered
     * special part or knocks the hero back and deals damage. A non-monster's hit on a living
     * monster deals damage and may kill it. Returns false when nothing overlaps, and also when a
     * killed actor's first text is null.
     */
    public final boolean checkActorAttack(int attackerId) {
        hitBoxX = actors[attackerId].posX + actors[attackerId].getFrameDataAt()[0];
        hitBoxY = actors[attackerId].posY + actors[attackerId].getFrameDataAt()[1];
        hitBoxW = actors[attackerId].getFrameDataAt()[2];
        hitBoxH = actors[attackerId].getFrameDataAt()[3];
        
        for (int row = firstVisibleRow; row < lastVisibleRow; row++) {
            for (int col = firstVisibleColumn; col < lastVisibleColumn; col++) {
                if (actorLayer[row][col] > 0 && attackerId != actorLayer[row][col] - 1) {
                    hitActorIndex = actorLayer[row][col] - 1;
                    targetBoxX = actors[hitActorIndex].posX + actors[hitActorIndex].getFrameData()[0];
                    targetBoxY = actors[hitActorIndex].posY + actors[hitActorIndex].getFrameData()[1];
                    targetBoxW = actors[hitActorIndex].getFrameData()[2];
                    targetBoxH = actors[hitActorIndex].getFrameData()[3];
                    
                    if (overlaps(hitBoxX, hitBoxY, hitBoxW, hitBoxH, targetBoxX, targetBoxY, targetBoxW, targetBoxH, attackerId)) {
                        if (hitActorIndex == 0) {
                            if (PlayerStats.hp > 0) {
                                Part[] parts = actors[attackerId].parts;
                                
                                if (parts != null && parts[0].triggered) {
                                    parts[0].active = true;
                                    parts[0].timer = (1 != parts[0].period) ? (parts[0].period * 1000 / GameCanvas.frameRate) : parts[0].period;
                                } else {
                                	moveActor(hitActorIndex, actors[hitActorIndex].lastDirection);
                                    
                                    // Damage is the attacker's score less the hero's defence for
                                    // the current level, scaled by 90 to 110 percent. For example,
                                    // score 65 against defence 40 at 110 gives 27. Damage of zero
                                    // or less is ignored.
                                    actors[0].group = (actors[attackerId].score - PlayerStats.defenseByLevel[PlayerStats.level]) *
                                                        GraphicsUtil.randomInt(90, 110) / 100;
                                    
                                    if (actors[0].group > 0) {
                                        PlayerStats.hp -= Math.abs(actors[0].group);
                                        System.out.println("chechAttackHit 英雄血量：=" + PlayerStats.hp);
                                        actors[0].image = GraphicsUtil.createNumberImage(actors[0].group, "hurtNumRed", 18, 26);
                                        actors[0].origin[0] = actors[0].posX;
                                        actors[0].origin[1] = actors[0].posY - 50;
                                    }
                                }
                            }
                            
                            // Death is checked whether or not this hit did any damage.
                            if (PlayerStats.hp <= 0) {
                                setActorAnim(0, 9, 0);
                                System.out.println("checkAttaackHit_dead again");
                                actors[0].delay = 1;
                                return true;
                            }
                        } else if (actors[hitActorIndex].health > 0 && 
                                   (actors[hitActorIndex].kind == 2 || actors[hitActorIndex].kind == 5) &&
                                   actors[attackerId].kind != 2 && actors[attackerId].kind != 5) {
                            
                            Sprite target = actors[hitActorIndex];
                            int targetHp = actors[hitActorIndex].health;
                            int targetIndex = hitActorIndex;
                            GameWorld controle = this;
                            
                            // Plain attack: weapon attack plus level attack, less the target's
                            // speed, scaled by 90 to 110 percent; for example, 30 + 20 - 10 = 40
                            // at 95 gives 38. Skill: weapon attack times (level magic scaled by 90
                            // to 110 percent, less half the speed), divided by 100; for example,
                            // 30 * (200 - 10) / 100 = 57 at 100. Any result of 0 or less becomes
                            // 1.
                            if (!controle.attackMode) {
                                controle.actors[targetIndex].group = 
                                    (PlayerStats.equipped[2].attack + 
                                     PlayerStats.attackByLevel[PlayerStats.level] - 
                                     controle.actors[targetIndex].speed) * 
                                    GraphicsUtil.randomInt(90, 110) / 100;
                            } else {
                                controle.actors[targetIndex].group =
                                    PlayerStats.equipped[2].attack *
                                    (PlayerStats.magicByLevel[PlayerStats.level] * 
                                     GraphicsUtil.randomInt(90, 110) / 100 - 
                                     controle.actors[targetIndex].speed / 2) / 100;
                            }
                            
                            if (controle.actors[targetIndex].group <= 0) {
                                controle.actors[targetIndex].group = 1;
                            }
                            
                            target.health = targetHp - controle.actors[targetIndex].group;
                            
                            actors[hitActorIndex].image = GraphicsUtil.createNumberImage(actors[hitActorIndex].group, "hurtNumRed", 18, 26);
                            actors[hitActorIndex].origin[0] = actors[hitActorIndex].posX;
                            actors[hitActorIndex].origin[1] = actors[hitActorIndex].posY - 50;
                            
                            // Plays the hurt pose (base 6) facing the target's own direction.
                            setActorAnim(hitActorIndex, 6, 0);
                            
                            if (actors[hitActorIndex].health <= 0) {
                                actors[hitActorIndex].delay = 1;
                                setActorAnim(hitActorIndex, 9, 0);
                                
                                int dyingIndex = hitActorIndex;
                                controle = this;
                                
                                // Experience is the dying actor's hitWidth. At most one level is
                                // gained per kill, up to level 50: the threshold is subtracted and
                                // HP and MP refill to the new level's maxima. Example: exp 90 + 25
                                // against a threshold of 100 leaves 15 and raises the level by
                                // one.
                                if ((PlayerStats.exp += controle.actors[dyingIndex].hitWidth) >= 
                                    PlayerStats.expToNext[PlayerStats.level] && 
                                    PlayerStats.level < 50) {
                                    
                                    PlayerStats.exp -= PlayerStats.expToNext[PlayerStats.level];
                                    PlayerStats.level++;
                                    PlayerStats.hp = PlayerStats.maxHpTable[PlayerStats.level];
                                    PlayerStats.mp = PlayerStats.maxMpTable[PlayerStats.level];
                                    
                                    PlayerStats.levelImage = GraphicsUtil.createNumberImage(
                                        PlayerStats.level, "num", 4, 7);
                                    
                                    controle.actors[0].setState(4, -1, 0);
                                    System.out.println("=============================chechAttackHit 英雄升级：Level==" + PlayerStats.level);
                                }
                                
                                // Drops are rolled first. Then the actor's first text runs as a
                                // script, and for a blocked actor storyIndex grows by one, which
                                // can open a "c(n)" gate.
                                dropRewards(hitActorIndex);
                                
                                if (actors[hitActorIndex].texts != null) {
                                    String eventScript;
                                    if ((eventScript = actors[hitActorIndex].getText(0)) == null) {
                                        return false;
                                    }
                                    currentScript = eventScript;
                                    parseCommand(currentScript);
                                }
                                
                                if (actors[hitActorIndex].blocked) {
                                    storyIndex++;
                                }
                            }
                        }
                        
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Axis-aligned box test in which touching edges count: a box at x 0 with width 16 and one at x
     * 16 overlap, because 16 < 16 is false. Empty boxes never overlap. On every overlap, if
     * actorId is farther than boundsHeight from the hero on either axis, it also marks that actor
     * for a new wander direction and sets directions[heroMoveDirIndex].
     */
    private boolean overlaps(int aX, int aY, int aW, int aH, int bX, int bY, int bW, int bH, int actorId) {
        if (aW <= 0 || aH <= 0 || bW <= 0 || bH <= 0) {
            return false;
        }
        
        if (bY + bH < aY || aY + aH < bY || bX + bW < aX || aX + aW < bX) {
            return false;
        }
        
        int distanceX = Math.abs(actors[0].posX - actors[actorId].posX);
        int distanceY = Math.abs(actors[0].posY - actors[actorId].posY);
        
        if (distanceX > actors[actorId].boundsHeight || distanceY > actors[actorId].boundsHeight) {
            actorNeedsRepath[actorId] = true;
            actors[actorId].directions[heroMoveDirIndex] = true;
        }
        
        return true;
    }

    /**
     * Rolls each {item, percent, count} drop, if the actor has any, and then adds gold between
     * layer / 2 and layer. The gold text is always added, so the message is never empty.
     */
    private void dropRewards(int actorId) {
        String rewardText = "";

        for (int k = 0; null != actors[actorId].colliders && k < actors[actorId].colliders.length; k++) {
            // A drop row {9, 30, 1} gives one of item 9 when the roll is at most 30. changeItem
            // action 1 adds the item without advancing any script.
            if (GraphicsUtil.randomInt(0, 100) <= actors[actorId].colliders[k][1]) {
                changeItem(1, actors[actorId].colliders[k][0], actors[actorId].colliders[k][2]);
                rewardText = new StringBuffer().append(rewardText)
                    .append("获得:").append(items[actors[actorId].colliders[k][0]].name)
                    .append("x").append(actors[actorId].colliders[k][2]).append("   ").toString();
            }
        }

        // Gold lies between half the actor's layer and the full layer; for example, layer 20 gives
        // 10 to 20.
        int goldGain = GraphicsUtil.randomInt(actors[actorId].layer / 2, actors[actorId].layer);
        PlayerStats.gold += goldGain;

        String fullMessage = new StringBuffer().append(rewardText)
            .append("获得金钱").append(goldGain).toString();

        if (!fullMessage.equals("")) {
            messageText = fullMessage;
            messageScrolling = true;
        }
    }

    /**
     * Handles one key press. Keys 49 and 51 (the '1' and '3' codes) cast skills; 53 and -5 confirm
     * dialogue, talk or attack; 42 and 35 ('*' and '#') use item slots 0 and 1; -1 and -2 move the
     * choice highlight.
     */
    public final void onKey(int keyCode) {
    	switch (keyCode) {
        // Skill keys cost 3 MP. A cast refused for too little MP costs nothing, but still leaves
        // attack mode and the pause set.
        case 49:  
        case 51: {
            int action = keyCode;
            final GameWorld controle = this;
            controle.actors[0].pauseTimer = 2;
            controle.attackMode = true;
            
            if (PlayerStats.mp < 3) {
                return;
            }
            PlayerStats.mp -= 3;
            
            switch (action) {
                case 49:
                    controle.setActorAnim(0, 15, 0);
                    break;
                case 51:
                    controle.setActorAnim(0, 18, 0);
                    break;
            }
            break;
        }
        
        case 53:  
        case -5:  
            if (inDialog) {
                // Confirm moves to the next two wrapped lines. After the last line, the chosen
                // option is added to storyIndex and the script continues, so choice n leads to the
                // branch gated at storyIndex + n. The choices are then gone, so up and down in a
                // later dialogue choose nothing.
                if (lineComplete) {
                    lineComplete = false;
                    if (wrappedLines != null && lineIndex + lineRowOffset < wrappedLines.length - 1) {
                        lineIndex += 2;
                        lineRowOffset = 0;
                        charIndex = 0;
                    } else {
                        lineRowOffset = 0;
                        lineIndex = 0;
                        charIndex = 0;
                        wrappedLines = null;
                        choiceAnimStep = 0;
                        storyIndex += choiceIndex;
                        System.out.println("controle 剧情选择后情景号：" + storyIndex);
                        choiceIndex = 0;
                        choiceCount = 0;
                        runCurrentScript();
                    }
                } else {
                    return;
                }
            } else if (!runTriggeredScript()) {
                final GameWorld controle = this;
                controle.actors[0].pauseTimer = 2;
                controle.attackMode = false;
                controle.setActorAnim(0, 12, 0);
            }
            break;
        
        case 42:
            GameCanvas.useItem(0);
            break;
        
        case 35:
            GameCanvas.useItem(1);
            break;
        
        // Up wraps from the first option to the last. With no options, choiceIndex stays at 0.
        case -1:  // 上
            if (inDialog) {
                int nextChoice = choiceIndex;
                if (nextChoice < 1) {
                    nextChoice = choiceCount - 1;
                } else {
                    nextChoice--;
                }
                choiceIndex = nextChoice;
            }
            if (choiceIndex < 0) {
                choiceIndex = 0;
            }
            break;
        
        // Down wraps from the last option to the first: with 2 options, 0 goes to 1 and 1 goes
        // back to 0.
        case -2:  // 下
            if (inDialog) {
                int nextChoice = choiceIndex;
                if (nextChoice > choiceCount - 2) {
                    nextChoice = 0;
                } else {
                    nextChoice++;
                }
                choiceIndex = nextChoice;
            }
            break;
    }
    }

    /**
     * Opens the record store, creating it if needed, and returns its record count, or 0 on any
     * error. The store is left open in saveStore; saveGame and loadGame call this to open it and
     * close it themselves.
     */
    public final int countSaves() {
        try {
            saveStore = RecordStore.openRecordStore("gameName", true);
            return saveStore.getNumRecords();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes the save as one record in this order: storyIndex; stageId; hero position, frame,
     * mirror and anim state; the three equipped item ids; the inventory as a byte id and int count
     * per stack; gold, level and exp; then the current level's entries of five stat tables
     * together with HP and MP. Record 1 is added when the store is empty and overwritten
     * otherwise, so there is a single save slot.
     */
    public final void saveGame() {
        countSaves();

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(storyIndex);
            dos.writeUTF(stageId);
            dos.writeInt(actors[0].posX);
            dos.writeInt(actors[0].posY);
            dos.writeInt(actors[0].frameIndex);
            dos.writeInt(actors[0].mirror);
            dos.writeInt(actors[0].animState);
            dos.writeInt(PlayerStats.equipped[0].itemId);
            dos.writeInt(PlayerStats.equipped[1].itemId);
            dos.writeInt(PlayerStats.equipped[2].itemId);
            dos.writeInt(PlayerStats.inventory.size());

            for (int k = 0; k < PlayerStats.inventory.size(); k++) {
                InventoryItem item = (InventoryItem) PlayerStats.inventory.elementAt(k);
                dos.writeByte(item.itemId);
                dos.writeInt(item.count);
            }

            dos.writeInt(PlayerStats.gold);
            dos.writeInt(PlayerStats.level);
            dos.writeInt(PlayerStats.exp);
            dos.writeInt(PlayerStats.expToNext[PlayerStats.level]);
            dos.writeInt(PlayerStats.attackByLevel[PlayerStats.level]);
            dos.writeInt(PlayerStats.defenseByLevel[PlayerStats.level]);
            dos.writeInt(PlayerStats.hp);
            dos.writeInt(PlayerStats.maxHpTable[PlayerStats.level]);
            dos.writeInt(PlayerStats.mp);
            dos.writeInt(PlayerStats.maxMpTable[PlayerStats.level]);

            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();

            int recordCount = saveStore.getNumRecords();
            if (recordCount == 0) {
                saveStore.addRecord(data, 0, data.length);
            } else {
                saveStore.setRecord(1, data, 0, data.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            // Closed whether or not the record was written.
            try {
                saveStore.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the record that saveGame writes, field by field, and returns false when there is none
     * or reading fails. The saved position becomes both the hero's map position and the spawn
     * point. Equipped ids index items, so loadItemData runs before they are looked up, and the
     * inventory is rebuilt with silent changeItem calls. The saved per-level values overwrite the
     * stat tables at the saved level.
     */
    public final boolean loadGame() {
        countSaves();

        try {
            int recordCount = saveStore.getNumRecords();

            if (recordCount <= 0) {
                saveStore.closeRecordStore();
                return false;
            }

            // Story mode, the talk target and the script flag are reset before reading, so the
            // game resumes on the map.
            GameData.dialogueEnabled = false;
            interactTargetIndex = -1;
            inDialog = false;

            byte[] data = saveStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            storyIndex = dis.readInt();
            stageId = dis.readUTF();

            PlayerStats.heroMapX = dis.readInt();
            spawnX = PlayerStats.heroMapX;
            PlayerStats.heroMapY = dis.readInt();
            spawnY = PlayerStats.heroMapY;
            PlayerStats.heroAnimation = dis.readInt();
            PlayerStats.heroMirror = dis.readInt();
            PlayerStats.heroAnimState = dis.readInt();
            PlayerStats.equipIndex0 = dis.readInt();
            PlayerStats.equipIndex1 = dis.readInt();
            PlayerStats.equipIndex2 = dis.readInt();

            loadItemData();
            PlayerStats.equipped[0] = items[PlayerStats.equipIndex0];
            PlayerStats.equipped[1] = items[PlayerStats.equipIndex1];
            PlayerStats.equipped[2] = items[PlayerStats.equipIndex2];

            int bagSize = dis.readInt();
            PlayerStats.inventory.removeAllElements();

            for (int k = 0; k < bagSize; k++) {
                changeItem(2, dis.readByte(), dis.readInt());
            }

            PlayerStats.gold = dis.readInt();
            PlayerStats.level = dis.readInt();
            PlayerStats.exp = dis.readInt();
            PlayerStats.expToNext[PlayerStats.level] = dis.readInt();
            PlayerStats.attackByLevel[PlayerStats.level] = dis.readInt();
            PlayerStats.defenseByLevel[PlayerStats.level] = dis.readInt();
            PlayerStats.hp = dis.readInt();
            PlayerStats.maxHpTable[PlayerStats.level] = dis.readInt();
            PlayerStats.mp = dis.readInt();
            PlayerStats.maxMpTable[PlayerStats.level] = dis.readInt();

            bais.close();
            dis.close();
            saveStore.closeRecordStore();

            return true;
        } catch (Exception e) {
            try {
                saveStore.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Drops map images, layers, actors and scene data so they can be collected. Items, item
     * groups, mapObjects and the hero kept in heroActor stay. A map must be loaded again before
     * draw or movement runs.
     */
    public final void releaseResources() {
        GameData.spriteImages = null;
        GameData.overlayImages = null;
        GameData.frameImages = null;
        GameData.emblemImage = null;

        actorTemplates = null;
        backgroundLayer = null;
        objectLayer = null;
        actorLayer = null;
        terrainLayer = null;
        tileSprites = null;
        actors = null;
        actorDirections = null;
        actorLastActionTime = null;
        actorAttackTime = null;

        mapBuffer = null;
        mapBufferGraphics = null;
        dialogLines = null;
        sceneTable = null;
        interactTargetIndex = -1;

        System.gc();
    }
}
