/*
 * Runs the whole game screen as a state machine: the byte field state picks how each frame is
 * updated, drawn and how keys are handled, and switchScreen is the single place that changes it.
 * The constructor caches the screen size and fonts in GameData, creates the GameWorld and starts a
 * thread running run, which updates the current state, forces a paint, then sleeps to keep a
 * steady frame length. switchScreen frees the shared GameData images, remembers the previous
 * state, zeroes frameCounter and loads the images the new screen needs, so paint and keyPressed
 * can assume them. frameCounter is shared by every screen: a frame timer in timed screens, and the
 * cursor row, slot, list index or help page elsewhere. The player's stats, gold and inventory live
 * in PlayerStats and are changed directly by the shop, inventory and damage code here.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static Image logoImage;
   private static Image[] logoFrames;
   private static Image handImage;
   /**
    * Current screen id; paint, keyPressed and run each switch on it. Only switchScreen assigns it.
    */
   private static byte state = 0;
   /**
    * Screen that was active before the last switchScreen; screens such as sound, help and credits
    * return to it, and the sound, exit and link prompts change their text or buttons by it.
    */
   private static byte previousState = 6;
   /**
    * Zeroed by every switchScreen. Timed screens count frames in it (advanced by paint in states 0
    * to 2, 5 and 12, and by run in 14 and 15); menus and lists use it as the selected row, slot or
    * help page.
    */
   private static int frameCounter = 0;
   /**
    * Advanced once per paint and reset to 0 after passing 1000, so it runs 0 to 1000; blinking and
    * pacing checks use tick % n.
    */
   public static int tick = 0;
   /**
    * Used as a frame length in milliseconds: run sleeps so an iteration takes at least 60 ms, and
    * 1000 / frameRate gives 16 as a period for tick and damage timers.
    */
   public static int frameRate = 60;
   /**
    * One shared player for all screens; its trackIndex is what keyPressed replays after a pause or
    * when sound is switched on.
    */
   private static MusicPlayer soundManager = new MusicPlayer();
   private GameWorld world;
   private InventoryItem selectedItem;
   public static int screenWidth;
   public static int screenHeight;
   private boolean paused = false;
   /**
    * Sum of the attack of the equipped items, recomputed only on entering screen 17 and shown by
    * both drawStats and drawInventory.
    */
   private static int bonusAttack = 0;
   private static int bonusDefense = 0;
   private static int bonusHp = 0;
   private static int bonusMp = 0;
   /**
    * Countdown stepped in run when tick is a multiple of 16; on reaching 0 each actor's
    * boundsHeight is set from its boundsWidth.
    */
   private int turnTimer = 5;
   /**
    * Stage ids, written as ints, that trigger an automatic save when the loading sequence ends;
    * compared as decimal strings by isStageIn.
    */
   private int[] autoSaveStages = new int[]{2, 30, 31, 32, 43, 50, 51, 52, 53};
   /**
    * Stage ids for music track 0. advanceIntro checks the tables in order 0, 1, 2, 3, so a stage
    * listed in two tables gets the first match.
    */
   private int[] track0Stages = new int[]{70, 71, 72, 73, 74};
   private int[] track1Stages = new int[]{0, 99, 66};
   /**
    * Same ids as autoSaveStages; these stages play track 2 and are also saved on load.
    */
   private int[] track2Stages = new int[]{2, 30, 31, 32, 43, 50, 51, 52, 53};
   private int[] track3Stages = new int[]{21, 94, 46, 47, 48, 49, 33, 34, 35, 62, 63, 64, 65, 80, 81, 82, 83, 84, 85, 86, 87};
   /**
    * Slot positions and logo frame indices for the three animated logo windows drawn in state 1;
    * the X/Y pairs are draw positions, frameXA..frameXC index logoFrames.
    */
   private int frameYA;
   private int frameYB;
   private int frameYC;
   private int frameXA;
   private int frameXB;
   private int frameXC;
   private Image frameImageA = null;
   private Image frameImageB = null;
   private Image frameImageC = null;
   private int frameX1;
   private int frameX2;
   private int frameX3;
   /**
    * Counts state-1 paints in the middle phase; every fifth value advances the three frame
    * indices. It is never reset, so a later visit continues the count.
    */
   private int animStep;
   /**
    * Shown six lines per page by drawHelp; 14 lines give (14 - 1) / 6 + 1 = 3 pages.
    */
   private static final String[] helpTexts = new String[]{"按键说明", "方向键左或数字键4-左移", "方向键右或数字键6-右移", "方向键上或数字键2-上移", "方向键下或数字键8-下移", "中心键或数字键5-攻击", "菜单中：", "左软键确定", "右软键返回", "场景中：", "左软键角色属性界面", "右软键系统菜单", "*,#键使用恢复类药品", "数字键1,3使用技能"};
   /**
    * Set by drawHelp on each paint; the state-9 key handler bounds the next page with the value
    * from the last paint.
    */
   private int helpPageCount;
   /**
    * Scrolled up the screen by drawCredits, one pixel per paint.
    */
   private static final String[] creditLines = new String[]{"开发商信息：示例游戏", "工作室为剑灵外", "传游戏的软件著作权人，同", "时负责处理本游戏运营的相", "关客户服务及技术支持。", "客服信息：", "客服电话： 000-00000000  ", "客服邮箱：service@support.example"};
   /**
    * Top-left x, y of the three equipment slot frames in drawStats, indexed by frameCounter 0 to
    * 2, which the state-17 keys wrap over.
    */
   private int[][] menuButtonRects = new int[][]{{165, 58}, {165, 93}, {130, 78}};
   /**
    * Last wrapped description; in the shop it keeps the previous text when the list is empty,
    * since it is only rebuilt when there is a row to describe.
    */
   private String[] wrappedLines;
   private int statusY = 170;
   /**
    * Inventory list window: listRows visible rows starting at y listTop, with listScroll the y of
    * item 0. Field initializers run in textual order, so listScroll reads the 10 already in
    * listTop.
    */
   private int listRows = 3;
   private int listTop = 10;
   private int listScroll = this.listTop;
   /**
    * Highlighted skill row in state 20; skillCount is the highest valid index, recomputed by
    * drawSkills on each paint.
    */
   private int skillIndex = 0;
   private int skillCount = 0;
   private String text = new String();
   private String[] wrappedText;
   /**
    * Shop mode set in state 22: 0 lists the shop's goods for buying, any other value lists the
    * player's inventory for selling.
    */
   private byte textAlign;
   /**
    * Heading shown in the quantity popup; paint also compares it with the sell label to choose
    * which item the popup describes.
    */
   private String buttonLabel = new String();
   /**
    * 2 when buying and 1 when selling; prices are shown as quantity * price * priceMultiplier / 2,
    * so 3 items at price 30 show 90 to buy and 45 to sell.
    */
   private int priceMultiplier = 1;
   /**
    * Time of the last purchase refused for lack of gold; paint shows the warning box for 1000 ms
    * after it.
    */
   private long messageTime;
   /**
    * Shop list window: sellVisibleRows rows from y panelTop, with listY the y of row 0. The
    * constructor moves both down by one title-font height.
    */
   private int sellVisibleRows = 6;
   private int panelTop = 45;
   private int listY;
   /**
    * Gold value last rendered into numRedImage, so state 23 rebuilds the digit image only when
    * gold changes.
    */
   private static int drawnGold;
   private static Image numRedImage;
   /**
    * Flag set and cleared within one loop iteration of useItem to mark that the current stack
    * matches the requested restore type.
    */
   private static boolean itemApplied = false;
   /**
    * Last direction key, after digit keys are folded to direction codes; run steps the player with
    * it while keyHeld is true.
    */
   private int lastKey;
   /**
    * Inventory use confirmation: 0 no prompt, 1 prompt shown; a second confirm press makes it 2,
    * uses the item and resets it.
    */
   private int useConfirmState;
   private boolean keyHeld;
   /**
    * Position of the last pointer press, set to -1 on release.
    */
   private int pointerX;
   private int pointerY;

   /**
    * Builds the canvas in a fixed order: screen size, first logo screen, world, fonts, list
    * offsets, and only then the game thread, since run dereferences the world and fonts from its
    * first frame.
    */
   public GameCanvas() {
      this.useConfirmState = 0;
      this.listY = this.panelTop;
      // Full screen comes first: the size read before it is the smaller area beside the soft-key
      // bar, and it stays cached.
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // state is still 0, so this loads the logo images and also sets previousState to 0, which
      // drawSoundPrompt later checks to show the logo behind the sound question.
      switchScreen(state);
      this.world = new GameWorld();
      // The screen size is copied into GameData.screenWidth and GameData.screenHeight. All drawing
      // code reads the width and height from those two fields, not from getWidth and getHeight.
      GameData.screenWidth = this.getWidth();
      GameData.screenHeight = this.getHeight();
      screenWidth = GameData.screenWidth;
      screenHeight = GameData.screenHeight;
      // The small plain font sets the row height of every list and menu; the bold font's height is
      // used for a few vertical offsets.
      GameData.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      GameData.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      GameData.titleFontHeight = GameData.titleFont.getHeight();
      GameData.textFontHeight = GameData.textFont.getHeight();
      // Shifts the shop list below a title row; with a 14 px font both listY and panelTop become
      // 45 + 14 = 59.
      this.listY = this.panelTop + GameData.titleFontHeight;
      this.panelTop = this.listY;
      (new Thread(this)).start();
   }

   /**
    * Game loop: updates the current state unless paused, then repaints and waits out the frame.
    * Paint itself advances tick and, for several states, frameCounter, so update and drawing stay
    * in step one frame at a time.
    */
   public final void run() {
      try {
         while(true) {
            // Frame start time used to pace the loop at the end of each iteration.
            long startTime = System.currentTimeMillis();
            // While paused no state logic runs, but the repaint below still happens so paint can
            // draw the pause box.
            if(!this.paused) {
               // 1000 / frameRate is 16, so this runs when tick is a multiple of 16, and only once
               // the world has actors.
               if(0 == tick % (1000 / frameRate) && null != this.world.actors) {
                  // Sequence from the initial 5: 4, 3, 2, 1, 0, then back to 2, 1, 0, so after the
                  // first pass the copy below happens on every third qualifying tick.
                  this.turnTimer = this.turnTimer < 1?2:this.turnTimer - 1;
                  if(this.turnTimer == 0) {
                     for(int i = 0; i < this.world.actors.length; ++i) {
                        this.world.actors[i].boundsHeight = this.world.actors[i].boundsWidth;
                     }
                  }
               }

               // Label lets the death-sequence check deep inside case 24 abandon the rest of this
               // frame's field update.
               stateUpdate:
               switch(state) {
               // Logo screen; paint counts the frames here, so the splash lasts 30 paints before
               // the sound question (21).
               case 0:
                  if(frameCounter >= 30) {
                     switchScreen((byte)21);
                  }
                  break;
               // Animated logo for 70 paints, then the main menu.
               case 1:
                  if(frameCounter >= 70) {
                     switchScreen((byte)6);
                  }
                  break;
               case 2:
                  if(frameCounter >= 90) {
                     switchScreen((byte)6);
                  }
                  break;
               // Loading screen: once the world reports the scene ready it jumps straight to the
               // field and clears the flag so the next load waits again; otherwise advanceIntro
               // drives the next loading step.
               case 14:
                  if(this.world.sceneLoaded) {
                     switchScreen((byte)24);
                     this.world.sceneLoaded = false;
                     break;
                  }

                  this.advanceIntro();
                  break;
               // Scene transition: paint closes a wipe for ten frames, then the new scene name
               // becomes the current stage and loading starts. Here run, not paint, advances
               // frameCounter.
               case 15:
                  if(frameCounter >= 10) {
                     GameWorld.stageId = this.world.sceneName;
                     switchScreen((byte)14);
                  }

                  ++frameCounter;
                  break;
               // Field play. The player only acts while its delay is 0; a nonzero delay means the
               // death sequence is running.
               case 24:
                  if(this.world.actors[0].delay == 0) {
                     // Holding a direction steps the player in lastKey's direction unless a dialog
                     // is open; pauseTimer 1 keeps the idle branch off for this frame.
                     if(this.keyHeld && !this.world.inDialog) {
                        this.world.stepActor(0, this.lastKey);
                        this.world.actors[0].pauseTimer = 1;
                     } else if(this.world.actors[0].pauseTimer == 0) {
                        // standing animation follows the last direction
                        this.world.attackMode = false;
                        // The idle pose is re-applied every tenth tick; the cases are the four
                        // direction codes that keyPressed folds keys into.
                        if(tick % 10 == 0) {
                           switch(this.world.actors[0].lastDirection) {
                           case -4:
                              this.world.actors[0].setState(4, 1, 0);
                              break;
                           case -3:
                              this.world.actors[0].setState(4, 0, 0);
                              break;
                           case -2:
                              this.world.actors[0].setState(3, 0, 0);
                              break;
                           case -1:
                              this.world.actors[0].setState(5, 0, 0);
                              break;
                           default:
                              break;
                           }
                        }
                     }

                     // pauseTimer 2 marks the actor as attacking this frame.
                     if(this.world.attackMode) {
                        this.world.actors[0].pauseTimer = 2;
                     }
                  }

                  // Death delay: any positive delay grows by one per frame up to 70. After the
                  // player's delay is set to 1 on death, frames with delay 2 to 60 break out of
                  // the whole update, freezing the field; at 61 either the opening stage "0" hands
                  // over to stage "1" with full HP and MP at a fixed spawn point, or the game-over
                  // screen (12) opens.
                  for(int i = 0; i < this.world.actors.length; ++i) {
                     if(this.world.actors[i].delay > 0) {
                        if(this.world.actors[i].delay < 70) {
                           ++this.world.actors[i].delay;
                           if(this.world.actors[0].delay > 60) {
                              if(GameWorld.stageId.equals("0")) {
                                 GameWorld.stageId = "1";
                                 unloadLogo();
                                 this.world.dialogLines = null;
                                 this.world.currentScript = null;
                                 this.world.inDialog = false;
                                 this.world.loadRoleData();
                                 this.world.loadTitleData();
                                 this.world.loadMap(GameWorld.stageId);
                                 this.world.spawnX = 112;
                                 this.world.spawnY = 223;
                                 PlayerStats.hp = PlayerStats.maxHpTable[PlayerStats.level];
                                 PlayerStats.mp = PlayerStats.maxMpTable[PlayerStats.level];
                                 GameData.dialogueEnabled = true;
                                 this.world.setActorPosition(0, this.world.spawnX, this.world.spawnY);
                                 soundManager.playTrack(4, -1);
                                 this.world.actors[i].delay = 0;
                                 this.world.interactTargetIndex = -1;
                              } else {
                                 switchScreen((byte)12);
                              }
                           } else if(this.world.actors[0].delay > 1) {
                              break stateUpdate;
                           }
                        }
                     }
                  }

                  // Camera first; the scan below uses cameraX and cameraY and the world's visible
                  // row and column bounds.
                  this.world.updateCamera();

                  // actorLayer cells hold actor index + 1, 0 meaning empty, and only visible cells
                  // are scanned. Non-player actors within 20 px of the screen are updated: with
                  // cameraX 100, posX 95 gives -5 and is updated, posX 75 gives -25 and is not.
                  // The player and actors past that margin take the else branch, which clears
                  // pauseTimer.
                  for(int row = this.world.firstVisibleRow; row < this.world.lastVisibleRow; ++row) {
                     for(int column = this.world.firstVisibleColumn; column < this.world.lastVisibleColumn; ++column) {
                        if(this.world.actorLayer[row][column] != 0) {
                           int actorIndex;
                           if((actorIndex = this.world.actorLayer[row][column] - 1) != 0 && this.world.actors[actorIndex].posX - this.world.cameraX > -20 && this.world.actors[actorIndex].posX - this.world.cameraX < this.getWidth() + 20 && this.world.actors[actorIndex].posY - this.world.cameraY > -20 && this.world.actors[actorIndex].posY - this.world.cameraY < this.getHeight() + 20) {
                              this.world.updateActor(actorIndex);

                              // Each active, triggered part of the actor runs an effect hit check,
                              // so an actor with two such parts is checked twice.
                              for(int partIndex = 0; null != this.world.actors[actorIndex].parts && partIndex < this.world.actors[actorIndex].parts.length; ++partIndex) {
                                 if(this.world.actors[actorIndex].parts[partIndex].active && this.world.actors[actorIndex].parts[partIndex].triggered) {
                                    this.world.checkEffectHit(actorIndex);
                                 }
                              }
                           } else {
                              this.world.actors[actorIndex].pauseTimer = 0;
                           }

                           // The player's attack is checked on every visible scan; other actors
                           // are checked only while marked attacking (pauseTimer 2).
                           if(actorIndex == 0) {
                              this.world.checkActorAttack(actorIndex);
                           } else if(this.world.actors[actorIndex].pauseTimer == 2) {
                              this.world.checkActorAttack(actorIndex);
                           }
                        }
                     }
                  }

                  // Damage over time from other actors' active parts: each frame the part timer
                  // drops by one, and whenever the remaining value is a multiple of 16 the player
                  // is pushed back along its last direction and loses the part's value in HP. A
                  // timer of 33 hits at 32, 16 and 0, three hits, and the next frame clears the
                  // damage number.
                  for(int i = 1; i < this.world.actors.length; ++i) {
                     if(null != this.world.actors[i].parts) {
                        for(int partIndex = 0; partIndex < this.world.actors[i].parts.length; ++partIndex) {
                           if(this.world.actors[i].parts[partIndex].active) {
                              if(0 < this.world.actors[i].parts[partIndex].timer) {
                                 --this.world.actors[i].parts[partIndex].timer;
                                 if(this.world.actors[i].parts[partIndex].pending) {
                                    this.world.actors[i].parts[partIndex].pending = false;
                                 }

                                 if(0 == this.world.actors[i].parts[partIndex].timer % (1000 / frameRate)) {
                                    this.world.moveActor(0, this.world.actors[0].lastDirection);
                                    PlayerStats.hp -= this.world.actors[i].parts[partIndex].value;
                                    this.world.actors[0].group = this.world.actors[i].parts[partIndex].value;
                                    // group holds the damage shown and image its digit sprite,
                                    // started 50 px above the player; the loop below floats it
                                    // upward.
                                    this.world.actors[0].image = GraphicsUtil.createNumberImage(this.world.actors[0].group, "hurtNumRed", 18, 26);
                                    this.world.actors[0].origin[0] = this.world.actors[0].posX;
                                    this.world.actors[0].origin[1] = this.world.actors[0].posY - 50;
                                    // HP at or below zero starts the death animation and the
                                    // delay-driven sequence above.
                                    if(PlayerStats.hp <= 0) {
                                       this.world.setActorAnim(0, 9, 0);
                                       this.world.actors[0].delay = 1;
                                    }
                                 }
                              } else {
                                 this.world.actors[i].parts[partIndex].timer = 0;
                                 this.world.actors[0].image = null;
                                 this.world.actors[0].group = 0;
                              }
                           }
                        }
                     }
                  }

                  // Floating numbers rise one pixel per frame and follow the actor horizontally;
                  // starting 50 px above, they vanish once more than 65 px above, that is after 16
                  // frames.
                  for(int i = 0; i < this.world.actors.length; ++i) {
                     if(this.world.actors[i].group != 0) {
                        this.world.actors[i].origin[0] = this.world.actors[i].posX;
                        --this.world.actors[i].origin[1];
                        if(this.world.actors[i].posY - this.world.actors[i].origin[1] > 65) {
                           this.world.actors[i].group = 0;
                           this.world.actors[i].image = null;
                        }
                     }
                  }
                  break;
               default:
                  break;
               }
            }

            // serviceRepaints blocks until the requested paint has run, so each iteration's
            // drawing finishes before the frame is timed.
            this.repaint();
            this.serviceRepaints();
            long endTime;
            // Pads the iteration to frameRate ms: 45 ms of work sleeps 15 ms; work longer than 60
            // ms gets no sleep.
            if((endTime = System.currentTimeMillis()) - startTime < frameRate) {
               Thread.sleep(frameRate - (endTime - startTime));
            }
         }
      } catch (Exception e) {
         System.out.println(e.getMessage());
         e.printStackTrace();
      }
   }

   /**
    * Drops every shared GameData screen image so switchScreen can load just the next screen's set.
    * leftImage, PlayerStats.levelImage, numRedImage and the logo images are not cleared here and
    * survive screen changes.
    */
   private static void releaseImages() {
      GameData.magicBarImage = null;
      GameData.bgImage = null;
      GameData.hpBarImage = null;
      GameData.iconImage = null;
      GameData.cornerImage = null;
      GameData.mapImage = null;

      int i;
      for(i = 0; i < GameData.pressedImages.length; ++i) {
         GameData.pressedImages[i] = null;
      }

      GameData.lifeImage = null;
      GameData.shadowImage = null;
      GameData.cursorImage = null;
      GameData.buttonImage = null;
      GameData.panelImage = null;
      GameData.logoImage = null;
      GameData.titleImage = null;
      GameData.coinImage = null;
      GameData.scrollImage = null;
      GameData.manaImage = null;
      GameData.cornerImage = null;

      for(i = 0; i < GameData.portraitImages.length; ++i) {
         GameData.portraitImages[i] = null;
      }

      GameData.arrowImage = null;
      GameData.tileImage = null;
      GameData.dialogImage = null;
      GameData.selectImage = null;
      GameData.markImage = null;
      GameData.rightImage = null;
      GameData.starImage = null;
   }

   /**
    * Changes screen. Order matters: images are released and frameCounter zeroed before loading, so
    * a caller that wants a starting cursor other than 0 must set frameCounter after this call, and
    * previousState ends up as the screen being left.
    */
   public static final void switchScreen(byte newState) {
      releaseImages();
      frameCounter = 0;
      previousState = state;
      state = newState;
      switch(newState) {
      case 0:
         logoImage = GraphicsUtil.loadImage("logo1");
         handImage = GraphicsUtil.loadImage("hand");
         logoFrames = new Image[9];

         for(int i = 0; i < logoFrames.length; ++i) {
            logoFrames[i] = GraphicsUtil.loadImage(new StringBuffer().append("logo2_").append(i).toString());
         }
         break;
      // Loading bar pieces for the loading screen drawn by paint in state 5; the same four images
      // are loaded for state 14.
      case 5:
         GameData.selectImage = GraphicsUtil.loadImage("loadback");
         GameData.markImage = GraphicsUtil.loadImage("loadstr");
         GameData.rightImage = GraphicsUtil.loadImage("loadup");
         GameData.starImage = GraphicsUtil.loadImage("loaddown");
         break;
      // Main menu, sound settings, help and credits share one background and menu image set.
      case 6:
      case 8:
      case 9:
      case 10:
         GameData.cornerImage = GraphicsUtil.loadImage("logo");
         GameData.mapImage = GraphicsUtil.loadImage("bg");

         for(int i = 0; i < GameData.portraitImages.length; ++i) {
            GameData.portraitImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("menu").append(i).toString());
         }

         GameData.arrowImage = GraphicsUtil.loadImage("menuback");
         GameData.tileImage = GraphicsUtil.loadImage("menuleft");
         GameData.dialogImage = GraphicsUtil.loadImage("menuright");
         break;
      // Falls through into case 7, so the field gets this extra image plus the same HUD bars as
      // the in-game menu.
      case 24:
         GameData.leftImage = GraphicsUtil.loadImage("disconvert");
      case 7:
         GameData.magicBarImage = GraphicsUtil.loadImage("magicbar");
         GameData.bgImage = GraphicsUtil.loadImage("heroIcon");
         GameData.hpBarImage = GraphicsUtil.loadImage("hp");
         GameData.iconImage = GraphicsUtil.loadImage("mp");
         break;
      case 14:
         GameData.selectImage = GraphicsUtil.loadImage("loadback");
         GameData.markImage = GraphicsUtil.loadImage("loadstr");
         GameData.rightImage = GraphicsUtil.loadImage("loadup");
         GameData.starImage = GraphicsUtil.loadImage("loaddown");
         GameData.magicBarImage = GraphicsUtil.loadImage("magicbar");
         GameData.bgImage = GraphicsUtil.loadImage("heroIcon");
         // Level digits are rebuilt on each load so the HUD shows the current level.
         PlayerStats.levelImage = GraphicsUtil.createNumberImage(PlayerStats.level, "num", 4, 7);
         GameData.hpBarImage = GraphicsUtil.loadImage("hp");
         GameData.iconImage = GraphicsUtil.loadImage("mp");
         break;
      case 15:
         GameData.magicBarImage = GraphicsUtil.loadImage("magicbar");
         GameData.bgImage = GraphicsUtil.loadImage("heroIcon");
         GameData.hpBarImage = GraphicsUtil.loadImage("hp");
         GameData.iconImage = GraphicsUtil.loadImage("mp");
         break;
      // Equipment screen: bonus totals are summed from the equipped items each time it opens, so
      // later screens show the values from the last visit here. Each equipped entry must be
      // non-null.
      case 17:
         bonusAttack = 0;
         bonusDefense = 0;
         bonusHp = 0;
         bonusMp = 0;

         for(int i = 0; i < PlayerStats.equipped.length; ++i) {
            bonusAttack += PlayerStats.equipped[i].attack;
            bonusDefense += PlayerStats.equipped[i].defense;
            bonusHp += PlayerStats.equipped[i].hpRestore;
            bonusMp += PlayerStats.equipped[i].mpRestore;
         }

         for(int i = 0; i < GameData.pressedImages.length; ++i) {
            GameData.pressedImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("equip").append(i).toString());
         }

         GameData.lifeImage = GraphicsUtil.loadImage("money");
         GameData.shadowImage = GraphicsUtil.loadImage("PropertyFrame");
         GameData.cursorImage = GraphicsUtil.loadImage("PropertyFrameClip");
         GameData.buttonImage = GraphicsUtil.loadImage("PropertyFrameEnd");
         GameData.panelImage = GraphicsUtil.loadImage("PropertyFrameChoice");
         GameData.logoImage = GraphicsUtil.loadImage("PropertyFrameWord");
         GraphicsUtil.loadImage("Herofront");
         break;
      case 18:
         GameData.bgImage = GraphicsUtil.loadImage("heroIcon");
         GameData.hpBarImage = GraphicsUtil.loadImage("hp");
         GameData.iconImage = GraphicsUtil.loadImage("mp");
         GameData.lifeImage = GraphicsUtil.loadImage("money");
         GameData.shadowImage = GraphicsUtil.loadImage("PropertyFrame");
         GameData.cursorImage = GraphicsUtil.loadImage("PropertyFrameClip");
         GameData.buttonImage = GraphicsUtil.loadImage("PropertyFrameEnd");
         GameData.panelImage = GraphicsUtil.loadImage("PropertyFrameChoice");
         GameData.logoImage = GraphicsUtil.loadImage("PropertyFrameWord");
         GameData.coinImage = GraphicsUtil.loadImage("ok");
         GameData.scrollImage = GraphicsUtil.loadImage("cancle");
         GameData.manaImage = GraphicsUtil.loadImage("littleTip");
         break;
      case 19:
         GameData.shadowImage = GraphicsUtil.loadImage("PropertyFrame");
         GameData.cursorImage = GraphicsUtil.loadImage("PropertyFrameClip");
         GameData.buttonImage = GraphicsUtil.loadImage("PropertyFrameEnd");
         GameData.panelImage = GraphicsUtil.loadImage("PropertyFrameChoice");
         GameData.logoImage = GraphicsUtil.loadImage("PropertyFrameWord");
         break;
      case 20:
         GameData.shadowImage = GraphicsUtil.loadImage("PropertyFrame");
         GameData.cursorImage = GraphicsUtil.loadImage("PropertyFrameClip");
         GameData.buttonImage = GraphicsUtil.loadImage("PropertyFrameEnd");
         GameData.panelImage = GraphicsUtil.loadImage("PropertyFrameChoice");
         GameData.logoImage = GraphicsUtil.loadImage("PropertyFrameWord");
         break;
      case 23:
         GameData.lifeImage = GraphicsUtil.loadImage("money");
         GameData.titleImage = GraphicsUtil.loadImage("LeftOrRight");
         GameData.coinImage = GraphicsUtil.loadImage("ok");
         GameData.scrollImage = GraphicsUtil.loadImage("cancle");
         GameData.manaImage = GraphicsUtil.loadImage("littleTip");
         // Gold digits are built on entry; paint rebuilds them only when gold differs from
         // drawnGold.
         numRedImage = GraphicsUtil.createNumberImage(PlayerStats.gold, "NumRed", 8, 11);
         GameData.shadowImage = GraphicsUtil.loadImage("PropertyFrame");
         GameData.cursorImage = GraphicsUtil.loadImage("PropertyFrameClip");
         GameData.buttonImage = GraphicsUtil.loadImage("PropertyFrameEnd");
         break;
      case 25:
         GameData.leftImage = GraphicsUtil.loadImage("disconvert");
         GameData.magicBarImage = GraphicsUtil.loadImage("magicbar");
         GameData.bgImage = GraphicsUtil.loadImage("heroIcon");
         GameData.hpBarImage = GraphicsUtil.loadImage("hp");
         GameData.iconImage = GraphicsUtil.loadImage("mp");
         GameData.shadowImage = GraphicsUtil.loadImage("PropertyFrame");
         GameData.cursorImage = GraphicsUtil.loadImage("PropertyFrameClip");
         GameData.buttonImage = GraphicsUtil.loadImage("PropertyFrameEnd");
         GameData.panelImage = GraphicsUtil.loadImage("PropertyFrameChoice");
         GameData.logoImage = GraphicsUtil.loadImage("PropertyFrameWord");
         break;
      default:
         break;
      }

      // Entering the main menu restarts track 4, except when coming back from the settings, help,
      // credits or exit-related screens (8, 9, 10, 26, 27), whose music keeps playing. Arriving
      // from 28 restarts it.
      if(state == 6 && previousState != 9 && previousState != 10 && previousState != 8 && previousState != 26 && previousState != 27) {
         soundManager.playTrack(4, -1);
      }

   }

   /**
    * Handles a key for the current screen. The first key after a pause only resumes. Digit keys
    * are folded onto direction codes, then the state switch decides the action; most cases return
    * at once.
    */
   public final void keyPressed(int keyCode) {
      if(this.paused) {
         // The resuming key is consumed and does nothing else; music restarts on the last track.
         this.paused = false;
         soundManager.playTrack(soundManager.trackIndex, -1);
         return;
      }

      if(keyCode == -11) {
         return;
      }

      // Folds digit keys 6, 4, 8 and 2 (character codes 54, 52, 56, 50) onto -4, -3, -2 and -1, so
      // each handler tests one code per direction: right, left, down, up as listed in helpTexts.
      switch(keyCode) {
      case -4:
      case 54:
         keyCode = -4;
         break;
      case -3:
      case 52:
         keyCode = -3;
         break;
      case -2:
      case 56:
         keyCode = -2;
         break;
      case -1:
      case 50:
         keyCode = -1;
         break;
      default:
         break;
      }

      // The fire keys (digit 5 and -5) never become lastKey or mark a held key, so holding fire
      // does not walk the player.
      if(keyCode != 53 && keyCode != -5) {
         this.lastKey = keyCode;
         this.keyHeld = true;
      }

      switch(state) {
      // Main menu with seven entries 0 to 6 selected by left and right, wrapping at both ends.
      // Left soft key and fire both confirm.
      case 6:
         switch(keyCode) {
         case -6:
         case -5:
            switch(frameCounter) {
            // New game: skipScene true, then the loading screen.
            case 0:
               soundManager.stop();
               unloadLogo();
               this.world.skipScene = true;
               switchScreen((byte)5);
               return;
            case 1:
               // Continue loads a save only if one exists; with none it behaves exactly like a new
               // game.
               if(this.world.countSaves() > 0) {
                  soundManager.stop();
                  unloadLogo();
                  this.world.skipScene = false;
                  switchScreen((byte)5);
                  return;
               }

               soundManager.stop();
               unloadLogo();
               this.world.skipScene = true;
               switchScreen((byte)5);
               return;
            case 2:
               switchScreen((byte)8);
               return;
            case 3:
               this.openGameSite();
               return;
            case 4:
               switchScreen((byte)9);
               return;
            case 5:
               switchScreen((byte)10);
               return;
            case 6:
               switchScreen((byte)26);
               return;
            default:
               return;
            }
         case -4:
            if(frameCounter + 1 > 6) {
               frameCounter = 0;
            } else {
               ++frameCounter;
            }

            return;
         case -3:
            if(frameCounter - 1 < 0) {
               frameCounter = 6;
            } else {
               --frameCounter;
            }

            return;
         default:
            return;
         }
      // In-game menu, either over the bare field (7) or inside the status panels (25); up and down
      // cycle six entries 0 to 5, matching drawMainMenu's rows.
      case 7:
      case 25:
         switch(keyCode) {
         case -7:
            switchScreen((byte)24);
            return;
         case -6:
         case -5:
            switch(frameCounter) {
            case 0:
               switchScreen((byte)24);
               return;
            case 1:
               switchScreen((byte)8);
               frameCounter = 0;
               return;
            case 2:
               switchScreen((byte)9);
               return;
            case 3:
               // Saves, posts a scrolling confirmation message and returns to the field.
               this.world.saveGame();
               this.world.messageText = "系统:保存成功";
               this.world.messageScrolling = true;
               switchScreen((byte)24);
               return;
            case 4:
               // Stays on the menu when loading fails.
               if(this.world.loadGame()) {
                  switchScreen((byte)14);
               }

               return;
            case 5:
               switchScreen((byte)28);
               return;
            default:
               return;
            }
         case -3:
            // Only the panel version treats left as a tab move to the quest page.
            if(25 == state) {
               switchScreen((byte)19);
            }

            return;
         case -2:
            if(frameCounter + 1 > 5) {
               frameCounter = 0;
            } else {
               ++frameCounter;
            }

            return;
         case -1:
            if(frameCounter - 1 < 0) {
               frameCounter = 5;
            } else {
               --frameCounter;
            }

            return;
         default:
            return;
         }
      // Sound setting: right soft key turns sound off, confirm turns it on and resumes the
      // remembered track; both return to the screen that opened it.
      case 8:
         switch(keyCode) {
         case -7:
            soundManager.enabled = 0;
            soundManager.stop();
            switchScreen(previousState);
            return;
         case -6:
         case -5:
            soundManager.enabled = 1;
            soundManager.playTrack(soundManager.trackIndex, -1);
            switchScreen(previousState);
            return;
         default:
            return;
         }
      // Help pages: left and right move within 0..helpPageCount - 1 without wrapping; any soft key
      // or fire returns.
      case 9:
         switch(keyCode) {
         case -7:
         case -6:
         case -5:
            frameCounter = 0;
            switchScreen(previousState);
            return;
         case -4:
            if(frameCounter < this.helpPageCount - 1) {
               ++frameCounter;
            }

            return;
         case -3:
            if(frameCounter > 0) {
               --frameCounter;
            }

            return;
         default:
            return;
         }
      case 10:
         switch(keyCode) {
         case -7:
         case -6:
         case -5:
            switchScreen(previousState);
            return;
         default:
            return;
         }
      // Game over: right soft key releases the world and leaves through the MIDlet; confirm
      // returns to the main menu.
      case 12:
         switch(keyCode) {
         case -7:
            this.world.releaseResources();
            GameMIDlet.returnToMenu();
            return;
         case -6:
         case -5:
            soundManager.stop();
            switchScreen((byte)6);
            return;
         default:
            return;
         }
      // Equipment page: up and down cycle the three slots; right moves to the inventory tab with
      // its list scrolled to the top.
      case 17:
         switch(keyCode) {
         case -7:
            switchScreen((byte)24);
            return;
         case -4:
            frameCounter = 0;
            this.listScroll = this.listTop;
            switchScreen((byte)18);
            return;
         case -2:
            if(frameCounter + 1 > 2) {
               frameCounter = 0;
            } else {
               ++frameCounter;
            }

            return;
         case -1:
            if(frameCounter - 1 < 0) {
               frameCounter = 2;
            } else {
               --frameCounter;
            }

            return;
         default:
            return;
         }
      case 18:
         switch(keyCode) {
         // The first back press only closes an open use prompt; a second leaves to the field.
         case -7:
            if(this.useConfirmState == 1) {
               this.useConfirmState = 0;
               return;
            }

            switchScreen((byte)24);
            return;
         case -6:
         case -5:
            // the second confirm press uses the selected item
            ++this.useConfirmState;
            if(2 == this.useConfirmState) {
               this.applySelectedItem(1);
               this.useConfirmState = 0;
            }

            return;
         case -4:
            this.useConfirmState = 0;
            switchScreen((byte)20);
            return;
         case -3:
            this.useConfirmState = 0;
            switchScreen((byte)17);
            return;
         // Moving down clamps at the last item and scrolls once the cursor passes the last visible
         // row. With listTop 56, 14 px rows and 3 rows: cursor 2 gives 56 + 28 = 84, not past 84,
         // while cursor 3 gives 98, so listScroll drops to 42.
         case -2:
            this.useConfirmState = 0;
            if(PlayerStats.inventory.size() > 0) {
               if(frameCounter >= PlayerStats.inventory.size() - 1) {
                  frameCounter = PlayerStats.inventory.size() - 1;
                  return;
               }

               ++frameCounter;
               if(this.listScroll + frameCounter * GameData.titleFontHeight > this.listTop + (this.listRows - 1) * GameData.titleFontHeight) {
                  this.listScroll -= GameData.titleFontHeight;
               }
            }

            return;
         // Mirror of moving down: clamps at 0 and scrolls back once the cursor row would sit above
         // listTop.
         case -1:
            this.useConfirmState = 0;
            if(PlayerStats.inventory.size() > 0) {
               if(frameCounter <= 0) {
                  frameCounter = 0;
                  return;
               }

               --frameCounter;
               if(this.listScroll + frameCounter * GameData.titleFontHeight < this.listTop) {
                  this.listScroll += GameData.titleFontHeight;
               }
            }

            return;
         default:
            return;
         }
      // Quest page: right goes to the menu panel (25), left to the skills tab with the list reset.
      case 19:
         switch(keyCode) {
         case -7:
            switchScreen((byte)24);
            return;
         case -4:
            switchScreen((byte)25);
            return;
         case -3:
            frameCounter = 0;
            this.listScroll = this.listTop;
            switchScreen((byte)20);
            return;
         default:
            return;
         }
      case 20:
         switch(keyCode) {
         case -7:
            switchScreen((byte)24);
            return;
         case -4:
            switchScreen((byte)19);
            return;
         case -3:
            switchScreen((byte)18);
            return;
         // Cycles 0..skillCount: with skillCount 2, down goes 0, 1, 2, 0 and up from 0 goes to 2.
         case -2:
            if(this.skillIndex > this.skillCount - 1) {
               this.skillIndex = 0;
            } else {
               ++this.skillIndex;
            }

            return;
         case -1:
            if(this.skillIndex < 1) {
               this.skillIndex = this.skillCount;
            } else {
               --this.skillIndex;
            }

            return;
         default:
            return;
         }
      // First-run sound question: both answers go on to the animated logo. The playTrack call
      // after the switch runs for any key pressed in this state, whichever branch ran.
      case 21:
         switch(keyCode) {
         case -7:
            soundManager.enabled = 0;
            soundManager.stop();
            switchScreen((byte)1);
            break;
         case -6:
         case -5:
            soundManager.enabled = 1;
            switchScreen((byte)1);
            break;
         default:
            break;
         }

         soundManager.playTrack(5, 1);
         return;
      // Shop entry box with buy, sell and leave. Leaving resumes the world's current script.
      case 22:
         switch(keyCode) {
         case -6:
         case -5:
            switch(frameCounter) {
            case 0:
               this.textAlign = 0;
               this.buttonLabel = "买进";
               this.priceMultiplier = 2;
               switchScreen((byte)23);
               return;
            case 1:
               this.textAlign = 1;
               this.buttonLabel = "出售";
               this.priceMultiplier = 1;
               switchScreen((byte)23);
               return;
            case 2:
               switchScreen((byte)24);
               this.world.runCurrentScript();
               return;
            default:
               return;
            }
         case -2:
            frameCounter = frameCounter + 1 > 2?0:frameCounter + 1;
            return;
         case -1:
            frameCounter = frameCounter - 1 < 0?2:frameCounter - 1;
            return;
         default:
            return;
         }
      // Shop list. Back leaves the shop, resets quantity, step and scroll, and resumes the world's
      // script.
      case 23:
         switch(keyCode) {
         case -7:
            this.world.shopQuantity = 1;
            this.world.shopStep = 0;
            switchScreen((byte)24);
            this.listY = this.panelTop;
            this.world.runCurrentScript();
            return;
         case -6:
         case -5:
            // shopStep counts confirm presses: 1 opens the quantity prompt, 2 commits the deal.
            // An empty buy list has nothing to prompt for.
            if(this.textAlign == 0 && this.world.currentItemGroup.length <= 0) {
               return;
            }

            ++this.world.shopStep;
            if(this.world.shopStep >= 2) {
               if(this.textAlign == 0) {
                  // The check uses the same total the popup shows, since quantity * price * 2 / 2
                  // equals quantity * price.
                  if(PlayerStats.gold >= this.world.items[this.world.currentItemGroup[frameCounter]].price * this.world.shopQuantity) {
                     this.world.changeItem(2, this.world.currentItemGroup[frameCounter], this.world.shopQuantity);
                     PlayerStats.gold -= this.world.items[this.world.currentItemGroup[frameCounter]].price * this.world.shopQuantity;
                     this.world.shopQuantity = 1;
                  } else {
                     this.messageTime = System.currentTimeMillis();
                     this.world.shopQuantity = 1;
                  }
               } else {
                  this.applySelectedItem(0);
               }

               this.world.shopStep = 0;
            }

            // In sell mode each confirm picks the item under the cursor and starts the quantity at
            // its whole count; with an empty inventory the popup is cancelled.
            if(this.textAlign != 0) {
               if(PlayerStats.inventory.size() > 0) {
                  this.selectedItem = (InventoryItem)PlayerStats.inventory.elementAt(frameCounter);
                  this.world.shopQuantity = this.selectedItem.count;
                  return;
               }

               this.world.shopStep = 0;
               return;
            }

            return;
         // Right and left adjust the quantity only while the popup is open: buying wraps within
         // 1..99, selling within 1..item count. Setting step 2 keeps the popup open, and the next
         // confirm still commits because the step reaches at least 2.
         case -4:
            if(this.world.shopStep > 0) {
               if(this.textAlign == 0) {
                  this.world.shopQuantity = this.world.shopQuantity > 98?1:this.world.shopQuantity + 1;
               } else {
                  this.world.shopQuantity = this.world.shopQuantity > this.selectedItem.count - 1?1:this.world.shopQuantity + 1;
               }

               this.world.shopStep = 2;
            }

            return;
         case -3:
            if(this.world.shopStep > 0) {
               if(this.textAlign == 0) {
                  this.world.shopQuantity = this.world.shopQuantity < 2?99:this.world.shopQuantity - 1;
               } else {
                  this.world.shopQuantity = this.world.shopQuantity < 2?this.selectedItem.count:this.world.shopQuantity - 1;
               }

               this.world.shopStep = 2;
            }

            return;
         // Moving the cursor closes the popup. Scrolling uses sellVisibleRows: with panelTop 59,
         // 14 px rows and listY 59, cursor 6 gives 59 + 84 = 143, past 59 + 70 = 129, so listY
         // becomes 45.
         case -2:
            this.world.shopStep = 0;
            if(this.textAlign == 0) {
               if(this.world.currentItemGroup.length > 0) {
                  if(frameCounter >= this.world.currentItemGroup.length - 1) {
                     frameCounter = this.world.currentItemGroup.length - 1;
                     return;
                  }

                  ++frameCounter;
                  if(this.listY + frameCounter * GameData.titleFontHeight > this.panelTop + (this.sellVisibleRows - 1) * GameData.titleFontHeight) {
                     this.listY -= GameData.titleFontHeight;
                     return;
                  }
               }

               return;
            }

            if(PlayerStats.inventory.size() > 0) {
               if(frameCounter >= PlayerStats.inventory.size() - 1) {
                  frameCounter = PlayerStats.inventory.size() - 1;
                  return;
               }

               ++frameCounter;
               if(this.listY + frameCounter * GameData.titleFontHeight > this.panelTop + (this.sellVisibleRows - 1) * GameData.titleFontHeight) {
                  this.listY -= GameData.titleFontHeight;
                  return;
               }
            }

            return;
         case -1:
            this.world.shopStep = 0;
            if(this.textAlign == 0) {
               if(this.world.currentItemGroup.length > 0) {
                  if(frameCounter <= 0) {
                     frameCounter = 0;
                     return;
                  }

                  --frameCounter;
                  if(this.listY + frameCounter * GameData.titleFontHeight < this.panelTop) {
                     this.listY += GameData.titleFontHeight;
                     return;
                  }
               }

               return;
            }

            if(PlayerStats.inventory.size() > 0) {
               if(frameCounter <= 0) {
                  frameCounter = 0;
                  return;
               }

               --frameCounter;
               if(this.listY + frameCounter * GameData.titleFontHeight < this.panelTop) {
                  this.listY += GameData.titleFontHeight;
                  return;
               }
            }

            return;
         default:
            return;
         }
      // Field keys go to the world only while the player is alive; the soft keys open the in-game
      // menu or equipment page only outside dialogs, after the world has seen them.
      case 24:
         if(this.world.actors[0].delay == 0) {
            this.world.onKey(keyCode);
            if(!this.world.inDialog) {
               switch(keyCode) {
               case -7:
                  switchScreen((byte)7);
                  return;
               case -6:
                  switchScreen((byte)17);
                  return;
               default:
                  break;
               }
            }
         }

         return;
      case 26:
         switch(keyCode) {
         case -7:
            switchScreen((byte)6);
            return;
         case -6:
            // handImage is not cleared by releaseImages, so loading it before the switch keeps it
            // for the link screen.
            handImage = GraphicsUtil.loadImage("hand");
            switchScreen((byte)27);
            return;
         default:
            return;
         }
      case 27:
         switch(keyCode) {
         // After 26 → 27, previousState is 26, so back quits through the MIDlet; only arriving
         // from the main menu returns there.
         case -7:
            if(previousState == 6) {
               switchScreen((byte)6);
               return;
            }

            if(previousState == 26) {
               this.world.releaseResources();
               GameMIDlet.returnToMenu();
            }

            return;
         case -6:
            this.openGameSite();
            return;
         default:
            return;
         }
      case 28:
         switch(keyCode) {
         case -7:
            switchScreen((byte)24);
            return;
         // Confirmed return to the main menu: logo images, screen images and sound are released
         // before the switch, and the menu music restarts since 28 is not excluded there.
         case -6:
            unloadLogo();
            releaseImages();
            soundManager.stop();
            switchScreen((byte)6);
            return;
         default:
            return;
         }
      default:
         break;
      }

   }

   /**
    * Draws the current state. It also advances tick and, in the timed screens, frameCounter, so it
    * acts as part of the frame update as well as the drawing.
    */
   public final void paint(Graphics graphics) {
      // Paused overlay: a 120 × 50 box centred with a one-pixel dark border; tick does not advance
      // while paused.
      if(this.paused) {
         graphics.setColor(0);
         graphics.fillRect((GameData.screenWidth - 120) / 2 - 1, (GameData.screenHeight - 50) / 2 - 1, 122, 52);
         graphics.setColor(16177275);
         graphics.fillRect((GameData.screenWidth - 120) / 2, (GameData.screenHeight - 50) / 2, 120, 50);
         graphics.setColor(0);
         graphics.setFont(GameData.titleFont);
         GraphicsUtil.drawShadowText("按任意键继续", GameData.screenWidth >> 1, (GameData.screenHeight >> 1) - (GameData.titleFontHeight >> 1), GameData.topCenter, 0, graphics);
         return;
      }

      if(++tick > 1000) {
         tick = 0;
      }

      // States 0 to 2 share the frame count increment after the inner switch, which drives run's
      // 30-, 70- and 90-frame timers.
      switch(state) {
      case 0:
      case 1:
      case 2:
         switch(state) {
         case 0:
            clearScreen(graphics, 0);
            graphics.drawImage(logoImage, GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.center);
            break;
         case 1:
            clearScreen(graphics, 0);
            // Animated logo: the last logo frame is the backdrop and three 50 × 65 windows at x
            // 42, 94 and 146 show moving pieces.
            graphics.drawImage(logoFrames[logoFrames.length - 1], GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.center);
            // Frames 0 to 9: the pieces start at y 130 and slide down 4 px after each draw.
            if(frameCounter < 10) {
               if(frameCounter == 0) {
                  this.frameX1 = 45;
                  this.frameX2 = 95;
                  this.frameX3 = 145;
                  this.frameYC = 130;
                  this.frameYB = 130;
                  this.frameYA = 130;
               }

               this.frameImageA = logoFrames[2];
               this.frameImageB = logoFrames[0];
               this.frameImageC = logoFrames[1];
            } else if(frameCounter < 40) {
               if(frameCounter == 10) {
                  this.frameX1 = 43;
                  this.frameX2 = 94;
                  this.frameX3 = 146;
                  this.frameYC = 127;
                  this.frameYB = 127;
                  this.frameYA = 127;
                  this.frameXA = 5;
                  this.frameXB = 6;
                  this.frameXC = 7;
               }

               ++this.animStep;
               if(this.animStep % 5 == 0) {
                  this.frameXA = nextAnimFrame(this.frameXA);
                  this.frameXB = nextAnimFrame(this.frameXB);
                  this.frameXC = nextAnimFrame(this.frameXC);
               }

               this.frameImageA = logoFrames[this.frameXA];
               this.frameImageB = logoFrames[this.frameXB];
               this.frameImageC = logoFrames[this.frameXC];
            } else if(frameCounter < 60 && frameCounter == 50) {
               this.frameImageA = logoFrames[3];
               this.frameImageB = logoFrames[2];
               this.frameImageC = logoFrames[4];
               this.frameYA = 129;
               this.frameX1 = 44;
               this.frameYB = 128;
               this.frameX2 = 96;
               this.frameYC = 133;
               this.frameX3 = 154;
            }

            if(this.frameImageA != null && this.frameImageB != null && this.frameImageC != null) {
               graphics.setClip(42, 120, 50, 65);
               graphics.drawImage(this.frameImageA, this.frameX1, this.frameYA, 0);
               graphics.setClip(94, 120, 50, 65);
               graphics.drawImage(this.frameImageB, this.frameX2, this.frameYB, 0);
               graphics.setClip(146, 120, 50, 65);
               graphics.drawImage(this.frameImageC, this.frameX3, this.frameYC, 0);
               if(frameCounter < 10) {
                  this.frameYA += 4;
                  this.frameYB += 4;
                  this.frameYC += 4;
               }
            }
            break;
         default:
            break;
         }

         ++frameCounter;
         break;
      // Loading bar over 22 frames: the bar image is revealed by a clip frameCounter * width / 21
      // wide, 80 px at frame 7 on a 240 px screen. After that track 1 starts and the scene loader
      // (14) takes over.
      case 5:
         clearScreen(graphics, 0);
         this.world.onStateChange(frameCounter);
         if(frameCounter <= 21) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.setFont(GameData.titleFont);
            graphics.drawImage(GameData.selectImage, GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.center);
            graphics.drawImage(GameData.markImage, GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.center);
            graphics.drawImage(GameData.starImage, GameData.screenWidth / 2, GameData.screenHeight / 2 + GameData.selectImage.getHeight(), GameData.center);
            graphics.setClip(0, 0, frameCounter * GameData.screenWidth / 21, GameData.screenHeight);
            graphics.drawImage(GameData.rightImage, GameData.screenWidth / 2, GameData.screenHeight / 2 + GameData.selectImage.getHeight(), GameData.center);
            ++frameCounter;
            return;
         }

         soundManager.playTrack(1, -1);
         switchScreen((byte)14);
         break;
      // Main menu: the highlighted entry image is picked by the cursor, and the side arrows sit 7
      // px inside the menu frame, drawn 1 px further in or out depending on tick % 3. Everything
      // is centred at four fifths of the height, 256 on a 320 px screen.
      case 6:
         graphics.drawImage(GameData.cornerImage, 0, 0, GameData.topLeft);
         graphics.setFont(GameData.titleFont);
         graphics.drawImage(GameData.arrowImage, GameData.screenWidth / 2, (GameData.screenHeight << 2) / 5, GameData.center);
         graphics.drawImage(GameData.portraitImages[frameCounter], GameData.screenWidth / 2, (GameData.screenHeight << 2) / 5, GameData.center);
         if(tick % 3 == 0) {
            graphics.drawImage(GameData.tileImage, GameData.screenWidth / 2 - GameData.arrowImage.getWidth() / 2 + 7 - 1, (GameData.screenHeight << 2) / 5, GameData.center);
            graphics.drawImage(GameData.dialogImage, GameData.screenWidth / 2 + GameData.arrowImage.getWidth() / 2 - 7 + 1, (GameData.screenHeight << 2) / 5, GameData.center);
         } else {
            graphics.drawImage(GameData.tileImage, GameData.screenWidth / 2 - GameData.arrowImage.getWidth() / 2 + 7 + 1, (GameData.screenHeight << 2) / 5, GameData.center);
            graphics.drawImage(GameData.dialogImage, GameData.screenWidth / 2 + GameData.arrowImage.getWidth() / 2 - 7 - 1, (GameData.screenHeight << 2) / 5, GameData.center);
         }
         break;
      case 7:
         this.world.draw(graphics);
         drawMainMenu(graphics);
         break;
      case 8:
         this.drawSoundPrompt(graphics);
         break;
      case 9:
         this.drawHelp(graphics);
         break;
      case 10:
         drawCredits(graphics);
         break;
      // Game over: chapter and dialogue flags reset and images are freed on every paint, then the
      // message is typed one character every eighth tick; frameCounter runs 0 to the message
      // length, so substring stays in range.
      case 12:
         GameData.chapter = 0;
         GameData.dialogueEnabled = true;
         unloadLogo();
         releaseImages();
         String message = "英雄死亡，游戏结束!";
         clearScreen(graphics, 0);
         graphics.setColor(255, 255, 255);
         graphics.setFont(GameData.titleFont);
         graphics.drawString(message.substring(0, frameCounter), GameData.screenWidth / 2, GameData.screenHeight / 3, GameData.baselineCenter);
         graphics.drawString("返回菜单", 0, GameData.screenHeight, GameData.bottomLeft);
         if(tick % 8 == 0) {
            ++frameCounter;
            if(frameCounter > message.length()) {
               frameCounter = 0;
            }
         }
         break;
      // Scene loading: frames 0 to 21 show the loading bar (advanceIntro moves frameCounter), 22
      // to 25 draw nothing new, and from 26 the world is drawn with four slices of (35 -
      // frameCounter) * 9, shrinking from 81 at frame 26 to 9 at frame 34.
      case 14:
         if(frameCounter > 25) {
            this.world.draw(graphics);
         }

         if(frameCounter <= 21) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.setFont(GameData.titleFont);
            graphics.drawImage(GameData.selectImage, GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.center);
            graphics.drawImage(GameData.markImage, GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.center);
            graphics.drawImage(GameData.starImage, GameData.screenWidth / 2, GameData.screenHeight / 2 + GameData.selectImage.getHeight(), GameData.center);
            graphics.setClip(0, 0, frameCounter * GameData.screenWidth / 21, GameData.screenHeight);
            graphics.drawImage(GameData.rightImage, GameData.screenWidth / 2, GameData.screenHeight / 2 + GameData.selectImage.getHeight(), GameData.center);
         } else if(frameCounter > 25 && frameCounter < 35) {
            for(int i = 0; i < 4; ++i) {
               GraphicsUtil.drawPieSlice(GameData.screenWidth / 2 - 250, GameData.screenHeight / 2 + 250, 500, 500, i * 90, (35 - frameCounter) * 9, true, 0, graphics);
            }
         }
         break;
      // Scene exit: the slices grow from 9 at frame 0 to 90 at frame 9, then the screen is filled
      // with a solid colour until run starts loading.
      case 15:
         this.world.draw(graphics);
         if(frameCounter < 10) {
            for(int i = 0; i < 4; ++i) {
               GraphicsUtil.drawPieSlice(GameData.screenWidth / 2 - 250, GameData.screenHeight / 2 + 250, 500, 500, i * 90, (frameCounter + 1) * 9, true, 0, graphics);
            }
         } else {
            clearScreen(graphics, 1048576);
         }
         break;
      case 17:
         this.drawStats(graphics);
         break;
      case 18:
         this.drawInventory(graphics);
         break;
      case 19:
         this.drawQuests(graphics);
         break;
      case 20:
         this.drawSkills(graphics);
         break;
      case 21:
         this.drawSoundPrompt(graphics);
         break;
      case 22:
         // Three-row box with the highlight bar at row frameCounter.
         GraphicsUtil.drawRoundBox((GameData.screenWidth - GameData.screenHeight / 4) / 2, GameData.screenHeight / 2 - GameData.titleFontHeight - 1, GameData.screenHeight / 4, GameData.titleFontHeight * 3 + 1, graphics);
         graphics.setColor(14069604);
         graphics.fillRect((GameData.screenWidth - GameData.screenHeight / 4) / 2 + 2, GameData.screenHeight / 2 - GameData.titleFontHeight + 1 + frameCounter * GameData.titleFontHeight, 76, GameData.titleFontHeight - 2);
         graphics.setColor(13331544);
         graphics.setFont(GameData.titleFont);
         graphics.drawString("买", GameData.screenWidth / 2, GameData.screenHeight / 2 - GameData.titleFontHeight + 1, GameData.topCenter);
         graphics.drawString("卖", GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.topCenter);
         graphics.drawString("离开", GameData.screenWidth / 2, GameData.screenHeight / 2 + GameData.titleFontHeight, GameData.topCenter);
         break;
      // Shop: gold header, frames and soft-key buttons, the highlight bar, the list clipped to
      // sellVisibleRows rows, the wrapped description of the selected row at two thirds of the
      // height, then the quantity popup and the gold warning.
      case 23:
         graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         graphics.drawImage(GameData.lifeImage, 1, 54 - GameData.lifeImage.getHeight(), GameData.topLeft);
         // The red gold digits are rebuilt only when gold has changed since the last paint.
         // drawnGold caches the last value drawn.
         if(drawnGold != PlayerStats.gold) {
            numRedImage = GraphicsUtil.createNumberImage(drawnGold = PlayerStats.gold, "NumRed", 8, 11);
         }

         graphics.drawImage(numRedImage, GameData.screenWidth / 2, 60 - GameData.lifeImage.getHeight() - 2, GameData.topLeft);
         graphics.setClip(0, 55, 240, 300);
         graphics.drawImage(GameData.shadowImage, 1, GameData.screenHeight / 8 - 5, GameData.topLeft);
         graphics.drawImage(GameData.buttonImage, 1, 254, GameData.topLeft);
         graphics.drawImage(GameData.cursorImage, 1, 190, GameData.topLeft);
         graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         graphics.setColor(255, 255, 255);
         graphics.setFont(GameData.titleFont);
         graphics.drawImage(GameData.scrollImage, GameData.screenWidth, GameData.screenHeight - GameData.scrollImage.getHeight(), GameData.bottomRight);
         graphics.drawImage(GameData.coinImage, 0, GameData.screenHeight - GameData.scrollImage.getHeight(), GameData.bottomLeft);
         graphics.setColor(14069604);
         // Uses the same listY + row * height as the rows below, so the highlight scrolls with the
         // list.
         graphics.fillRect(10, this.listY + frameCounter * GameData.titleFontHeight, GameData.screenWidth - 20, GameData.titleFontHeight);
         graphics.setClip(10, this.panelTop, GameData.screenWidth - 10, this.sellVisibleRows * GameData.titleFontHeight);
         graphics.setColor(255, 255, 255);
         if(this.textAlign == 0) {
            if(this.world.currentItemGroup.length <= 0) {
               graphics.drawString("没有任何物品", 10, this.panelTop, GameData.topLeft);
            } else {
               graphics.setColor(13331544);

               for(int i = 0; i < this.world.currentItemGroup.length; ++i) {
                  graphics.drawString(this.world.items[this.world.currentItemGroup[i]].name, 10, this.listY + i * GameData.titleFontHeight, GameData.topLeft);
                  graphics.drawString(new StringBuffer().append("").append(this.world.items[this.world.currentItemGroup[i]].price).toString(), GameData.screenWidth - 50, this.listY + i * GameData.titleFontHeight, GameData.topLeft);
               }
            }
         } else if(PlayerStats.inventory.size() <= 0) {
            graphics.drawString("没有任何物品", 10, this.panelTop, GameData.topLeft);
         } else {
            for(int i = 0; i < PlayerStats.inventory.size(); ++i) {
               InventoryItem itemStock = (InventoryItem)PlayerStats.inventory.elementAt(i);
               graphics.setColor(13331544);
               graphics.drawString(itemStock.name, 10, this.listY + i * GameData.titleFontHeight, GameData.topLeft);
               graphics.drawString(new StringBuffer().append("×").append(itemStock.count).toString(), GameData.titleFont.stringWidth(itemStock.name) + 15, this.listY + i * GameData.titleFontHeight, GameData.topLeft);
               // Sell prices are shown at half the item price, matching the sale formula.
               graphics.drawString(new StringBuffer().append("").append(itemStock.price / 2).toString(), GameData.screenWidth - 50, this.listY + i * GameData.titleFontHeight, GameData.topLeft);
            }
         }

         graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         if(this.textAlign == 0) {
            if(this.world.currentItemGroup.length > 0) {
               this.wrappedLines = GraphicsUtil.wrapText(this.world.items[this.world.currentItemGroup[frameCounter]].description, GameData.screenWidth - 25, GameData.titleFont);
            }
         } else if(PlayerStats.inventory.size() > 0) {
            InventoryItem item = (InventoryItem)PlayerStats.inventory.elementAt(frameCounter);
            this.wrappedLines = GraphicsUtil.wrapText(item.description, GameData.screenWidth - 25, GameData.titleFont);
         }

         graphics.setColor(13331544);
         if(this.wrappedLines != null) {
            for(int i = 0; i < this.wrappedLines.length; ++i) {
               graphics.drawString(this.wrappedLines[i], 10, (GameData.screenHeight << 1) / 3 + i * GameData.titleFontHeight, GameData.topLeft);
            }
         }

         // Quantity popup: item name, total and quantity. The buy total is quantity * price *
         // priceMultiplier / 2, the sell total quantity * price / 2; 3 items at price 25 sell for
         // 75 / 2 = 37.
         if(this.world.shopStep > 0) {
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.setColor(13331544);
            graphics.drawImage(GameData.manaImage, GameData.screenWidth / 2, (GameData.screenHeight - 80) / 2, GameData.topCenter);
            graphics.drawString(this.buttonLabel, GameData.screenWidth / 2, (GameData.screenHeight - 80) / 2 + 20 - 18, GameData.topCenter);
            graphics.setClip(GameData.screenWidth / 2 - GameData.manaImage.getWidth() / 2, (GameData.screenHeight - 80) / 2, GameData.manaImage.getWidth(), GameData.manaImage.getHeight());
            graphics.drawImage(GameData.cursorImage, 10, (GameData.screenHeight - 80) / 2 + 2 + GameData.textFontHeight / 2 - 3, GameData.topLeft);
            if(!this.buttonLabel.equals("出售")) {
               graphics.drawString(this.world.items[this.world.currentItemGroup[frameCounter]].name, GameData.screenWidth / 2, (GameData.screenHeight - 80) / 2 + 20, GameData.topCenter);
               graphics.drawString(new StringBuffer().append(this.world.shopQuantity * this.world.items[this.world.currentItemGroup[frameCounter]].price * this.priceMultiplier / 2).append("").toString(), GameData.screenWidth / 2, (GameData.screenHeight - 80) / 2 + 40, GameData.topCenter);
               graphics.drawString(new StringBuffer().append(this.world.shopQuantity).append("").toString(), GameData.screenWidth / 2, (GameData.screenHeight - 80) / 2 + 60, GameData.topCenter);
            } else {
               InventoryItem itemStock = (InventoryItem)PlayerStats.inventory.elementAt(frameCounter);
               graphics.drawString(itemStock.name, GameData.screenWidth / 2, (GameData.screenHeight - 80) / 2 + 20, GameData.topCenter);
               graphics.drawString(new StringBuffer().append(itemStock.price * this.world.shopQuantity / 2).append("").toString(), GameData.screenWidth / 2, (GameData.screenHeight - 80) / 2 + 40, GameData.topCenter);
               graphics.drawString(new StringBuffer().append(this.world.shopQuantity).append("").toString(), GameData.screenWidth / 2, (GameData.screenHeight - 80) / 2 + 60, GameData.topCenter);
            }

            // arrows jitter outwards every seventh frame
            int offset = 0;
            if(tick % 7 == 0) {
               offset = 3;
            }

            // The two halves of titleImage are drawn as separate arrows by clipping to half its
            // width on each side of the popup.
            graphics.setClip(GameData.screenWidth / 2 - GameData.manaImage.getWidth() / 4 - offset, 0, GameData.titleImage.getWidth() / 2, GameData.screenHeight);
            graphics.drawImage(GameData.titleImage, GameData.screenWidth / 2 - GameData.manaImage.getWidth() / 4 - offset, (GameData.screenHeight - 80) / 2 + GameData.manaImage.getHeight() - 5, GameData.bottomLeft);
            graphics.setClip(GameData.screenWidth / 2 + GameData.manaImage.getWidth() / 4 - GameData.titleImage.getWidth() / 2 + offset, 0, GameData.titleImage.getWidth() / 2, GameData.screenHeight);
            graphics.drawImage(GameData.titleImage, GameData.screenWidth / 2 + GameData.manaImage.getWidth() / 4 + offset, (GameData.screenHeight - 80) / 2 + GameData.manaImage.getHeight() - 5, GameData.bottomRight);
         }

         // Shows the not-enough-gold box for one second after a refused purchase.
         if(System.currentTimeMillis() - this.messageTime <= 1000L) {
            GraphicsUtil.drawRoundBox(GameData.screenWidth / 2 - 60, GameData.screenHeight / 2 - 30, 120, 60, graphics);
            graphics.setFont(GameData.titleFont);
            GraphicsUtil.drawShadowText("银两不足", GameData.screenWidth / 2, GameData.screenHeight / 2 - GameData.titleFontHeight / 2, GameData.topCenter, 16777215, graphics);
         }
         break;
      case 24:
         this.world.draw(graphics);
         break;
      // Menu over the field inside the status panel frame, with the same menu rows as state 7.
      case 25:
         this.world.draw(graphics);
         graphics.drawImage(GameData.shadowImage, 1, GameData.screenHeight / 8 - 5, GameData.topLeft);
         graphics.drawImage(GameData.panelImage, 180, 35, GameData.topLeft);
         graphics.drawImage(GameData.logoImage, 31, 35, GameData.topLeft);
         graphics.drawImage(GameData.buttonImage, 1, 254, GameData.topLeft);
         graphics.setFont(GameData.titleFont);
         drawMainMenu(graphics);
         break;
      case 26:
         this.drawExitPrompt(graphics);
         break;
      case 27:
         clearScreen(graphics, 0);
         graphics.drawImage(handImage, 0, 0, GameData.topLeft);
         graphics.setFont(GameData.titleFont);
         graphics.setColor(255, 255, 255);
         // Text depends on whether this screen was reached from the main menu.
         if(previousState == 6) {
            graphics.drawString("联网并退出游戏是否继续?", GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.baselineCenter);
         } else {
            graphics.drawString("更多精彩游戏", GameData.screenWidth / 2, GameData.screenHeight / 2 - GameData.titleFont.getHeight(), GameData.baselineCenter);
            graphics.drawString("尽在游戏频道", GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.baselineCenter);
            graphics.drawString("wap.games.example", GameData.screenWidth / 2, GameData.screenHeight / 2 + GameData.titleFont.getHeight(), GameData.baselineCenter);
         }

         graphics.drawString("确认", 0, GameData.screenHeight - 5, GameData.baselineLeft);
         graphics.drawString("退出", GameData.screenWidth - 5, GameData.screenHeight - 5, GameData.baselineRight);
         break;
      case 28:
         this.drawExitPrompt(graphics);
         break;
      default:
         break;
      }
   }

   /**
    * One loading step per frame of state 14: the world handles the step, music is chosen at step
    * 21, and at 35 the stage may be saved before play starts. Steps run 0 to 35, so a load not cut
    * short by sceneLoaded takes 36 frames.
    */
   private void advanceIntro() {
      try {
         // Errors in a loading step are printed and skipped, so loading still reaches the field.
         this.world.onEvent(frameCounter);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // At step 21 the music track is picked by the stage table that holds the current stage id as a
      // decimal string. Track 4 is the fallback.
      if(frameCounter == 21) {
         if(isStageIn(this.track0Stages)) {
            soundManager.playTrack(0, -1);
         } else if(isStageIn(this.track1Stages)) {
            soundManager.playTrack(1, -1);
         } else if(isStageIn(this.track2Stages)) {
            soundManager.playTrack(2, -1);
         } else if(isStageIn(this.track3Stages)) {
            soundManager.playTrack(3, -1);
         } else {
            soundManager.playTrack(4, -1);
         }
      } else if(frameCounter >= 35) {
         // Autosave happens only for listed stages and before the switch to the field.
         if(isStageIn(this.autoSaveStages)) {
            this.world.saveGame();
            this.world.messageText = "系统:保存成功";
            this.world.messageScrolling = true;
         }

         switchScreen((byte)24);
         return;
      }

      ++frameCounter;
   }

   /**
    * Tells whether the current stage id is one of the given ids, written in decimal.
    */
   private static boolean isStageIn(int[] stageIds) {
      for(int i = 0; i < stageIds.length; ++i) {
         if(GameWorld.stageId.equals(new StringBuffer().append("").append(stageIds[i]).toString())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Resets the clip to the full screen first, so a clip left by earlier drawing does not limit
    * the fill.
    */
   private static void clearScreen(Graphics graphics, int background) {
      graphics.setColor(background);
      graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
   }

   /**
    * Shared by the first-run question (21) and the settings screen (8); the logo backdrop appears
    * only when arriving from the first logo screen while its images are still loaded.
    */
   private void drawSoundPrompt(Graphics graphics) {
      clearScreen(graphics, 0);
      if(handImage != null && previousState == 0 && logoImage != null) {
         graphics.drawImage(handImage, 0, 0, GameData.topLeft);
         graphics.drawImage(logoImage, GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.center);
      }

      graphics.setFont(GameData.titleFont);
      graphics.setColor(255, 255, 255);
      graphics.drawString("是否开启声音？", GameData.screenWidth / 2, GameData.screenHeight / 7 * 6, GameData.baselineCenter);
      graphics.drawString("是", 0, GameData.screenHeight - 5, GameData.baselineLeft);
      graphics.drawString("否", GameData.screenWidth - 5, GameData.screenHeight - 5, GameData.baselineRight);
   }

   /**
    * Shared by the main-menu exit (26) and the return-to-menu question from the in-game menu (28),
    * which has previousState 7.
    */
   private void drawExitPrompt(Graphics graphics) {
      String prompt = "确认退出";
      if(previousState == 7) {
         prompt = "是否返回主菜单";
      }

      clearScreen(graphics, 0);
      graphics.setFont(GameData.titleFont);
      graphics.setColor(255, 255, 255);
      graphics.drawString(prompt, GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.baselineCenter);
      graphics.drawString("是", 0, GameData.screenHeight - 5, GameData.baselineLeft);
      graphics.drawString("否", GameData.screenWidth - 5, GameData.screenHeight - 5, GameData.baselineRight);
   }

   /**
    * Cycles logo frame indices 5, 6, 7, 5; any value of 7 or more goes back to 5.
    */
   private static int nextAnimFrame(int frameIndex) {
      ++frameIndex;
      if(frameIndex > 7) {
         frameIndex = 5;
      }

      return frameIndex;
   }

   /**
    * Resuming is left to the next key press, which clears paused in keyPressed.
    */
   public final void showNotify() {
   }

   /**
    * Pauses updates and sound when the canvas is hidden; trackIndex is kept so the resume key can
    * restart the same track.
    */
   public final void hideNotify() {
      this.paused = true;
      soundManager.stop();
   }

   /**
    * Draws one six-line help page. The page count is recomputed here, and an out-of-range page is
    * wrapped: with 3 pages, 3 becomes 0 and -1 becomes 2.
    */
   private void drawHelp(Graphics graphics) {
      graphics.drawImage(GameData.mapImage, 0, 0, GameData.topLeft);
      this.helpPageCount = (helpTexts.length - 1) / 6 + 1;
      if(frameCounter >= this.helpPageCount || frameCounter < 0) {
         frameCounter = (frameCounter + this.helpPageCount) % this.helpPageCount;
      }

      int i = frameCounter * 6;
      graphics.setFont(GameData.titleFont);
      GraphicsUtil.drawShadowText("游戏帮助", (GameData.screenWidth >>> 1) + 1, 96, GameData.topCenter, 16777215, graphics);

      // Lines start at y 121 and are spaced 20 px; the last page shows only the remaining lines.
      for(int m = 0; m < 6 && i + m < helpTexts.length; ++m) {
         GraphicsUtil.drawShadowText(helpTexts[i + m], GameData.screenWidth >>> 1, 35 + m * 20 + 86, GameData.topCenter, 16777215, graphics);
      }

      graphics.setColor(255, 255, 255);
      if(frameCounter != 0) {
         graphics.drawString("上一页<<", (GameData.screenWidth >>> 1) - 1, 240, GameData.topRight);
      }

      if(frameCounter != this.helpPageCount - 1) {
         graphics.drawString(">>下一页", (GameData.screenWidth >>> 1) - 1, 240, GameData.topLeft);
      }

   }

   /**
    * Scrolls the credits up one pixel per paint: line i sits at height - frameCounter + i * font
    * height. With 8 lines, 14 px font and a 320 px screen, 432 paints pass before returning to the
    * main menu.
    */
   private static void drawCredits(Graphics graphics) {
      graphics.drawImage(GameData.mapImage, 0, 0, GameData.topLeft);
      graphics.setColor(0);
      graphics.setFont(GameData.titleFont);
      ++frameCounter;
      if(frameCounter <= creditLines.length * GameData.titleFontHeight + GameData.screenHeight) {
         for(int i = 0; i < creditLines.length; ++i) {
            GraphicsUtil.drawShadowText(creditLines[i], GameData.screenWidth / 2, GameData.screenHeight - frameCounter + GameData.titleFontHeight * i, GameData.topCenter, 16777215, graphics);
         }
      } else {
         switchScreen((byte)6);
      }

   }

   /**
    * Six menu rows centred on the screen; the highlight for row n starts 2 px below the top of the
    * box plus n rows, so row 0's bar spans the first baseline.
    */
   private static void drawMainMenu(Graphics graphics) {
      GraphicsUtil.drawRoundBox((GameData.screenWidth - GameData.screenHeight / 4) / 2 - 7, GameData.screenHeight / 2 - GameData.titleFontHeight * 3, 94, GameData.titleFontHeight * 6 + 5, graphics);
      graphics.setColor(14069604);
      graphics.fillRect((GameData.screenWidth - GameData.screenHeight / 4) / 2 + 2 - 7, GameData.screenHeight / 2 - GameData.titleFontHeight * 3 + 2 + frameCounter * GameData.titleFontHeight, 92, GameData.titleFontHeight);
      graphics.setFont(GameData.titleFont);
      graphics.setColor(13331544);
      graphics.drawString("继续", GameData.screenWidth / 2, GameData.screenHeight / 2 - (GameData.titleFontHeight << 1), GameData.baselineCenter);
      graphics.drawString("设置", GameData.screenWidth / 2, GameData.screenHeight / 2 - GameData.titleFontHeight, GameData.baselineCenter);
      graphics.drawString("帮助", GameData.screenWidth / 2, GameData.screenHeight / 2, GameData.baselineCenter);
      graphics.drawString("保存", GameData.screenWidth / 2, GameData.screenHeight / 2 + GameData.titleFontHeight, GameData.baselineCenter);
      graphics.drawString("提取记忆", GameData.screenWidth / 2, GameData.screenHeight / 2 + (GameData.titleFontHeight << 1), GameData.baselineCenter);
      graphics.drawString("返回主菜单", GameData.screenWidth / 2, GameData.screenHeight / 2 + GameData.titleFontHeight * 3, GameData.baselineCenter);
   }

   /**
    * Equipment page: slot frames, a border around the selected slot that blinks every eighth tick,
    * stats with equipment bonuses, the selected item's bonuses and the hero sprite. It also resets
    * the inventory list's top and scroll so that tab opens at the first row.
    */
   private void drawStats(Graphics graphics) {
      graphics.drawImage(GameData.shadowImage, 1, GameData.screenHeight / 8 - 5, GameData.topLeft);
      graphics.drawImage(GameData.cursorImage, 1, 125, GameData.topLeft);
      graphics.drawImage(GameData.cursorImage, 1, 210, GameData.topLeft);
      graphics.drawImage(GameData.buttonImage, 1, 254, GameData.topLeft);
      graphics.drawImage(GameData.panelImage, 25, 35, GameData.topLeft);
      graphics.drawImage(GameData.logoImage, 31, 35, GameData.topLeft);
      graphics.setFont(GameData.titleFont);
      this.listTop = GameData.screenHeight / 8 + GameData.titleFontHeight + 2;
      this.listScroll = this.listTop;
      graphics.setColor(9789738);

      int i;
      for(i = 0; i < this.menuButtonRects.length; ++i) {
         graphics.drawImage(GameData.pressedImages[i], this.menuButtonRects[i][0] + 1, this.menuButtonRects[i][1] + 1, GameData.topLeft);
         graphics.drawRect(this.menuButtonRects[i][0], this.menuButtonRects[i][1], GameData.pressedImages[i].getWidth(), GameData.pressedImages[i].getHeight());
      }

      if(tick % 8 == 0) {
         graphics.setColor(0);
         graphics.drawRect(this.menuButtonRects[frameCounter][0] - 1, this.menuButtonRects[frameCounter][1] - 1, GameData.pressedImages[0].getWidth() + 2, GameData.pressedImages[0].getHeight() + 2);
      }

      graphics.setColor(0);
      graphics.drawString(new StringBuffer().append("等级:").append(PlayerStats.level).toString(), 5, this.statusY - 35, GameData.topLeft);
      graphics.drawString(new StringBuffer().append("经验:").append(PlayerStats.exp).append("/").append(PlayerStats.expToNext[PlayerStats.level]).toString(), 5, this.statusY - 35 + GameData.titleFontHeight, GameData.topLeft);
      graphics.drawString(new StringBuffer().append("攻击力:").append(PlayerStats.attackByLevel[PlayerStats.level] + bonusAttack).toString(), 5, this.statusY - 35 + (GameData.titleFontHeight << 1), GameData.topLeft);
      graphics.drawString(new StringBuffer().append("护甲:").append(PlayerStats.defenseByLevel[PlayerStats.level] + bonusDefense).toString(), 120, this.statusY - 35, GameData.topLeft);
      graphics.drawString(new StringBuffer().append("生命值:").append(PlayerStats.hp).append("/").append(PlayerStats.maxHpTable[PlayerStats.level] + bonusHp).toString(), 120, this.statusY - 35 + GameData.titleFontHeight, GameData.topLeft);
      graphics.drawString(new StringBuffer().append("魔法值:").append(PlayerStats.mp).append("/").append(PlayerStats.maxMpTable[PlayerStats.level] + bonusMp).toString(), 120, this.statusY - 35 + (GameData.titleFontHeight << 1), GameData.topLeft);
      // Description of the selected slot built from its name and its four bonuses, wrapped to the
      // screen width less 25 px.
      this.wrappedLines = GraphicsUtil.wrapText(new StringBuffer().append(PlayerStats.equipped[frameCounter].name).append(":").append("攻击力").append(PlayerStats.equipped[frameCounter].attack).append("；护甲+").append(PlayerStats.equipped[frameCounter].defense).append("；HP+").append(PlayerStats.equipped[frameCounter].hpRestore).append("；MP+").append(PlayerStats.equipped[frameCounter].mpRestore).toString(), GameData.screenWidth - 25, GameData.titleFont);
      graphics.setColor(13331544);

      for(i = 0; i < this.wrappedLines.length; ++i) {
         graphics.drawString(this.wrappedLines[i], 10, GameData.titleFont.getHeight() + (GameData.screenHeight << 1) / 3 + i * GameData.titleFontHeight + 3 - 5, GameData.topLeft);
      }

      this.world.actors[0].animations[0].draw(graphics, 80, 116, 1, 2);
   }

   /**
    * Inventory page: HP and MP bars, level digits, the scrolling item list, stats, the selected
    * item's description and the use prompt.
    */
   private void drawInventory(Graphics graphics) {
      graphics.drawImage(GameData.shadowImage, 1, GameData.screenHeight / 8 - 5, GameData.topLeft);
      graphics.drawImage(GameData.cursorImage, 1, 160 - GameData.textFontHeight, GameData.topLeft);
      graphics.drawImage(GameData.cursorImage, 1, 221, GameData.topLeft);
      graphics.drawImage(GameData.buttonImage, 1, 254, GameData.topLeft);
      graphics.drawImage(GameData.panelImage, 63, 35, GameData.topLeft);
      graphics.drawImage(GameData.logoImage, 31, 35, GameData.topLeft);
      // Bars are clipped to percent / 2 px, so full is 50 px and 30 of 120 HP gives 25% and a 12
      // px bar. The maximum values must be nonzero.
      int hpPercent = PlayerStats.hp * 100 / PlayerStats.maxHpTable[PlayerStats.level];
      int mpPercent = PlayerStats.mp * 100 / PlayerStats.maxMpTable[PlayerStats.level];
      graphics.drawImage(GameData.bgImage, 0, 0, GameData.topLeft);
      graphics.setClip(27, 8, hpPercent / 2, 10);
      graphics.drawImage(GameData.hpBarImage, 27, 15, GameData.topLeft);
      graphics.setClip(27, 19, mpPercent / 2, 10);
      graphics.drawImage(GameData.iconImage, 24, 22, GameData.topLeft);
      graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      graphics.drawImage(PlayerStats.levelImage, 35, 5, GameData.center);
      graphics.setFont(GameData.titleFont);
      this.listTop = GameData.screenHeight / 8 + GameData.titleFontHeight + 2;
      graphics.setColor(14069604);
      graphics.fillRect(10, this.listScroll + frameCounter * GameData.titleFontHeight, GameData.screenWidth - 20, GameData.titleFontHeight);
      graphics.setClip(10, this.listTop, GameData.screenWidth - 10, this.listRows * GameData.titleFontHeight);
      graphics.setColor(13331544);
      // An empty inventory cancels any pending use prompt, so confirm presses cannot reach an
      // item.
      if(PlayerStats.inventory.size() <= 0) {
         graphics.drawString("没有任何物品", 10, this.listTop, GameData.topLeft);
         this.useConfirmState = 0;
      } else {
         for(int i = 0; i < PlayerStats.inventory.size(); ++i) {
            InventoryItem item = (InventoryItem)PlayerStats.inventory.elementAt(i);
            graphics.drawString(item.name, 10, this.listScroll + i * GameData.titleFontHeight, GameData.topLeft);
            graphics.drawString(new StringBuffer().append("×").append(item.count).toString(), GameData.screenWidth - 50, this.listScroll + i * GameData.titleFontHeight, GameData.topLeft);
         }
      }

      graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      graphics.setColor(0);
      graphics.drawString(new StringBuffer().append("金钱:").append(PlayerStats.gold).toString(), 5, this.statusY - GameData.textFontHeight, GameData.topLeft);
      graphics.drawString(new StringBuffer().append("经验:").append(PlayerStats.exp).append("/").append(PlayerStats.expToNext[PlayerStats.level]).toString(), 5, this.statusY - GameData.textFontHeight + GameData.titleFontHeight, GameData.topLeft);
      graphics.drawString(new StringBuffer().append("攻击力:").append(PlayerStats.attackByLevel[PlayerStats.level] + bonusAttack).toString(), 5, this.statusY - GameData.textFontHeight + (GameData.titleFontHeight << 1), GameData.topLeft);
      graphics.drawString(new StringBuffer().append("护甲:").append(PlayerStats.defenseByLevel[PlayerStats.level] + bonusDefense).toString(), 120, this.statusY - GameData.textFontHeight, GameData.topLeft);
      graphics.drawString(new StringBuffer().append("生命值:").append(PlayerStats.hp).append("/").append(PlayerStats.maxHpTable[PlayerStats.level] + bonusHp).toString(), 120, this.statusY - GameData.textFontHeight + GameData.titleFontHeight, GameData.topLeft);
      graphics.drawString(new StringBuffer().append("魔法值:").append(PlayerStats.mp).append("/").append(PlayerStats.maxMpTable[PlayerStats.level] + bonusMp).toString(), 120, this.statusY - GameData.textFontHeight + (GameData.titleFontHeight << 1), GameData.topLeft);
      graphics.setColor(13331544);
      if(PlayerStats.inventory.size() > 0) {
         InventoryItem item = (InventoryItem)PlayerStats.inventory.elementAt(frameCounter);
         this.wrappedLines = GraphicsUtil.wrapText(item.description, GameData.screenWidth - 25, GameData.titleFont);

         for(int i = 0; i < this.wrappedLines.length; ++i) {
            graphics.drawString(this.wrappedLines[i], 10, GameData.titleFont.getHeight() + (GameData.screenHeight << 1) / 3 + i * GameData.titleFontHeight + 3, GameData.topLeft);
         }
      }

      // Use prompt shown between the first and second confirm presses of state 18.
      if(1 == this.useConfirmState) {
         graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         graphics.setColor(13331544);
         graphics.drawImage(GameData.manaImage, 120, 110, GameData.topCenter);
         graphics.drawString("是否使用该物品？", 120, 122, GameData.topCenter);
         graphics.setClip(120 - GameData.manaImage.getWidth() / 2, 110, GameData.manaImage.getWidth(), GameData.manaImage.getHeight());
         graphics.drawImage(GameData.scrollImage, 120 + GameData.scrollImage.getWidth() + 10, 110 + GameData.manaImage.getHeight() - GameData.scrollImage.getHeight(), GameData.bottomRight);
         graphics.drawImage(GameData.coinImage, 120 - GameData.scrollImage.getWidth() - 10, 110 + GameData.manaImage.getHeight() - GameData.coinImage.getHeight(), GameData.bottomLeft);
      }

   }

   /**
    * Skills page: lists skills until the first row whose level is 0 or less, highlights skillIndex
    * and wraps the selected skill's text to 140 px.
    */
   private void drawSkills(Graphics graphics) {
      graphics.drawImage(GameData.shadowImage, 1, GameData.screenHeight / 8 - 5, GameData.topLeft);
      graphics.drawImage(GameData.panelImage, 100, 35, GameData.topLeft);
      graphics.drawImage(GameData.logoImage, 31, 35, GameData.topLeft);
      graphics.drawImage(GameData.buttonImage, 1, 254, GameData.topLeft);
      graphics.drawImage(GameData.cursorImage, 1, 130, GameData.topLeft);
      graphics.setFont(GameData.titleFont);
      graphics.setColor(13331544);
      graphics.drawString("技能:", 10, 65, GameData.topLeft);
      graphics.drawString("技能说明:", 10, 150, GameData.topLeft);
      graphics.setColor(14069604);
      graphics.fillRect(20, 65 + (this.skillIndex + 1) * GameData.titleFontHeight, GameData.screenWidth - 20, GameData.titleFontHeight);

      for(int i = 0; i < GameData.skillTexts.length; ++i) {
         // Levels are parsed from text on every paint; the first non-positive one ends the list,
         // and skillCount becomes the index of the last listed skill, so 3 learned skills give 2.
         if(Integer.parseInt(GameData.skillTexts[i][0]) <= 0) {
            this.skillCount = i - 1;
            break;
         }

         graphics.setColor(13331544);
         graphics.drawString(new StringBuffer().append(GameData.skillTexts[i][1]).append("  等级：").append(GameData.skillTexts[i][0]).toString(), 20, 65 + (i + 1) * GameData.titleFontHeight, GameData.topLeft);
         if(i == this.skillIndex) {
            this.wrappedText = GraphicsUtil.wrapText(GameData.skillTexts[i][2], 140, GameData.titleFont);

            for(int j = 0; j < this.wrappedText.length; ++j) {
               graphics.drawString(this.wrappedText[j], 20, 150 + (j + 1) * GameData.titleFontHeight, GameData.topLeft);
            }

            this.wrappedText = null;
         }
      }

   }

   /**
    * Quest page: selectedOption -1 means no quest; otherwise the quest's title and wrapped hint
    * come from its row in questTexts.
    */
   private void drawQuests(Graphics graphics) {
      graphics.drawImage(GameData.shadowImage, 1, GameData.screenHeight / 8 - 5, GameData.topLeft);
      graphics.drawImage(GameData.panelImage, 140, 35, GameData.topLeft);
      graphics.drawImage(GameData.logoImage, 31, 35, GameData.topLeft);
      graphics.drawImage(GameData.buttonImage, 1, 254, GameData.topLeft);
      graphics.drawImage(GameData.cursorImage, 1, 130, GameData.topLeft);
      graphics.setFont(GameData.titleFont);
      graphics.setColor(13331544);
      if(GameData.selectedOption == -1) {
         this.text = "没有任何任务";
         graphics.drawString(this.text, 10, 65, GameData.topLeft);
      } else {
         graphics.drawString("最新任务:", 10, 65, GameData.topLeft);
         graphics.drawString(GameData.questTexts[GameData.selectedOption][1], 20, 65 + GameData.titleFontHeight, GameData.topLeft);
         graphics.drawString("任务提示:", 10, 150, GameData.topLeft);
         this.text = GameData.questTexts[GameData.selectedOption][2];
         this.wrappedText = GraphicsUtil.wrapText(this.text, 120, GameData.titleFont);

         for(int i = 0; i < this.wrappedText.length; ++i) {
            graphics.drawString(this.wrappedText[i], 20, 150 + (i + 1) * GameData.titleFontHeight, GameData.topLeft);
         }

         this.wrappedText = null;
      }

   }

   /**
    * Frees the logo and its frames and asks for a collection. logoFrames is allocated by the
    * constructor's switch to state 0, so the array exists; handImage is kept.
    */
   private static void unloadLogo() {
      logoImage = null;

      for(int i = 0; i < logoFrames.length; ++i) {
         logoFrames[i] = null;
      }

      System.gc();
   }

   /**
    * Tells whether the inventory holds a type-7 item that restores HP (type 0) or MP (type 1);
    * other type values find nothing.
    */
   public static boolean hasRestorable(int type) {
      for(int i = 0; i < PlayerStats.inventory.size(); ++i) {
         InventoryItem item;
         if((item = (InventoryItem)PlayerStats.inventory.elementAt(i)).type == 7) {
            if(type == 0 && item.hpRestore > 0) {
               return true;
            }

            if(1 == type && item.mpRestore > 0) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Uses type-7 restore items for HP (type 0) or MP (type 1), adding their restore values and
    * capping at the level maximums.
    */
   public static void useItem(int type) {
      for(int i = 0; i < PlayerStats.inventory.size(); ++i) {
         InventoryItem item;
         if((item = (InventoryItem)PlayerStats.inventory.elementAt(i)).type == 7) {
            if(type == 0 && item.hpRestore > 0) {
               itemApplied = true;
            } else if(1 == type && item.mpRestore > 0) {
               itemApplied = true;
            }

            if(itemApplied) {
               PlayerStats.hp += item.hpRestore;
               PlayerStats.mp += item.mpRestore;
               if(PlayerStats.hp > PlayerStats.maxHpTable[PlayerStats.level]) {
                  PlayerStats.hp = PlayerStats.maxHpTable[PlayerStats.level];
               }

               if(PlayerStats.mp > PlayerStats.maxMpTable[PlayerStats.level]) {
                  PlayerStats.mp = PlayerStats.maxMpTable[PlayerStats.level];
               }

               --item.count;
               if(item.count <= 0 && item.type != 8) {
                  // Post-decrement keeps i on the element that shifts into the removed slot.
                  PlayerStats.inventory.removeElementAt(i--);
               }

               itemApplied = false;
            }
         }
      }

   }

   /**
    * Mode 0 sells the shop's selected stack; any other mode uses the inventory item under the
    * cursor. Stacks reaching 0 are removed unless type 8, and the cursor returns to the top if it
    * pointed past the new end.
    */
   private void applySelectedItem(int mode) {
      if(PlayerStats.inventory.size() > 0) {
         InventoryItem item = (InventoryItem)PlayerStats.inventory.elementAt(frameCounter);
         if(mode == 0 && this.selectedItem.type != 8) {
            // selling
            if(this.selectedItem.price >= 0) {
               // Sale pays quantity * price * priceMultiplier / 2; with multiplier 1, 3 items at
               // 40 pay 60. selectedItem is the stack under the cursor, set by the previous
               // confirm press.
               this.selectedItem.count -= this.world.shopQuantity;
               PlayerStats.gold += this.world.shopQuantity * this.selectedItem.price * this.priceMultiplier / 2;
            }
         } else {
            // Equipment types 1, 5 and 6 fill slots 0, 1 and 2; the item they replace goes back
            // into the inventory.
            switch(item.type) {
            case 1:
               this.world.changeItem(2, PlayerStats.equipped[0].itemId, 1);
               PlayerStats.equipped[0] = item;
               --item.count;
               break;
            case 5:
               this.world.changeItem(2, PlayerStats.equipped[1].itemId, 1);
               PlayerStats.equipped[1] = item;
               --item.count;
               break;
            case 6:
               this.world.changeItem(2, PlayerStats.equipped[2].itemId, 1);
               PlayerStats.equipped[2] = item;
               --item.count;
               break;
            case 7:
               PlayerStats.hp += item.hpRestore;
               PlayerStats.mp += item.mpRestore;
               if(PlayerStats.hp > PlayerStats.maxHpTable[PlayerStats.level]) {
                  PlayerStats.hp = PlayerStats.maxHpTable[PlayerStats.level];
               }

               if(PlayerStats.mp > PlayerStats.maxMpTable[PlayerStats.level]) {
                  PlayerStats.mp = PlayerStats.maxMpTable[PlayerStats.level];
               }

               --item.count;
               break;
            default:
               break;
            }
         }

         if(item.count <= 0 && item.type != 8) {
            PlayerStats.inventory.removeElementAt(frameCounter);
            if(frameCounter == PlayerStats.inventory.size()) {
               frameCounter = 0;
               this.listScroll = this.listTop;
            }
         }

      }
   }

   /**
    * Opens the portal link, then leaves the game whether or not the request succeeded.
    */
   private void openGameSite() {
      try {
         GameMIDlet.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
      } catch (ConnectionNotFoundException e) {
         e.printStackTrace();
      }

      this.world.releaseResources();
      GameMIDlet.returnToMenu();
   }

   /**
    * Releasing any key stops walking. tick jumps to 14, so run's every-tenth-tick idle pose next
    * applies when tick reaches 20.
    */
   protected final void keyReleased(int keyCode) {
      this.keyHeld = false;
      tick = 14;
   }

   /**
    * Records and prints the press position.
    */
   protected final void pointerPressed(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      System.out.println(new StringBuffer().append("px= ").append(this.pointerX).toString());
      System.out.println(new StringBuffer().append("py= ").append(this.pointerY).toString());
   }

   protected final void pointerReleased(int x, int y) {
      this.pointerX = -1;
      this.pointerY = -1;
   }
}
