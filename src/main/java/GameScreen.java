/*
 * Runs a full-screen game canvas: the frame loop, key input, a depth-ordered list of components
 * that each track a dirty rectangle, and loading of strings, images and components from packed
 * resource files. Key events are turned into bit flags on the event thread and queued in a 32-slot
 * ring buffer; each run() drains and dispatches them under paintLock, topmost component first.
 * run() then updates every component and calls repaint, and paint() draws the dirty components and
 * schedules run() again with callSerially, so the two alternate until the canvas is paused or
 * hidden. The string table has to be loaded before getString or any pack entry is read. The class
 * also holds 16.16 fixed-point helpers, two seeded random generators, and record-store save and
 * load built on the loadState and saveState hooks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends Canvas implements Runnable {

   /**
    * Static handle used by the static pack, image and record-store helpers; the constructor sets
    * it, so those helpers need a constructed screen.
    */
   public static GameScreen instance;
   private final Display display;
   public final GameMidlet app;
   /**
    * Off-screen drawing wrapper; paint attaches the real Graphics to it only for the length of one
    * paint call.
    */
   private GameGraphics backBuffer;
   private static Object pauseLock = new Object(),  paintLock = new Object();
   private boolean paused = false,  closing = false,  quitRequested = false;
   /**
    * Ring buffer of queued key values. keyHead is the oldest slot and keyCount the number of
    * queued values. Presses that arrive while it is full are dropped.
    */
   private int[] keyQueue = new int[32];
   private int keyHead = 0,  keyCount = 0;
   /**
    * One scratch array shared by every caller of getSharedInts; showMessage fills all eight slots
    * before it builds its box.
    */
   private static int[] sharedInts = new int[8];
   /**
    * Low 32 bits of the wall clock at construction. elapsedMs measures from this value.
    */
   private static int startTime;
   boolean soundEnabled = true;
   protected int state = 0;
   public static GameScreen currentInstance;
   private MenuList leftButton,  rightButton;
   private Component bottomBar;
   /**
    * Set when the bottom bar must be redrawn; paint clears it after it draws the bar.
    */
   private boolean needsRepaint = true;
   /**
    * Values below 100 make paint draw the loading bar instead of the components.
    */
   public int loadProgress = 100;
   private Rect progressRect = new Rect();
   private MenuList messageBox;
   protected static int colorWhite = 0xffffff, colorBlack = 0x000000, colorBackground = colorBlack;
   protected static int colorGray = 0x808080, colorRed = 0xff0000, colorDarkRed = 0x3f0000, colorYellow = 0xffff00;
   private static byte[] packData;   // data pack
   /**
    * Current position of the walk in run or dispatchKey. removeItem moves it when the item under
    * it is removed.
    */
   private Component cursor,  firstItem,  lastItem;
   /**
    * True during the update walk, which follows next links, and false during key dispatch, which
    * follows prev links. removeItem uses it to step the cursor the right way.
    */
   private boolean dispatching;
   private boolean showFps = false;
   private int frameCount = 0;
   private int fps = 0,  fpsWindowStart = 0;
   private int fpsColor = colorWhite;
   private Rect fpsRect = new Rect();
   private String fpsText;
   private Font font;
   /**
    * Copy of the last clip rectangle that paint drew through.
    */
   private Rect dirtyRegion = new Rect();
   private Rect tmpRect = new Rect();
   private Rect clipRect = new Rect();
   private Rect invalidRect = new Rect();
   private Random random = new Random();
   /**
    * Index of the next word in mtState to hand out. A value of 624 or more forces nextMtValue to
    * regenerate the whole table first.
    */
   protected int mtIndex;
   protected int[] mtMagic = new int[2];
   protected int[] mtState = new int[624];

   /**
    * The static references are set before anything else, because loadPackData reaches the resource
    * loader through instance. Both generators get the same start-time seed.
    */
   public GameScreen( GameMidlet app, Display d, String packFilename ) {
      super.setFullScreenMode( true );
      currentInstance = this;
      instance = this;
      this.display = d;
      this.app = app;
      initMtMagic();
      this.soundEnabled = true;

      SoundManager.loadSounds();

      // The int cast wraps the millisecond clock, but elapsedMs still gives correct differences
      // because int subtraction wraps the same way, until about 24 days have passed.
      startTime = currentTimeMs();
      seedMt( startTime );
      setRandomSeed( startTime );

      try {
         // Created before the pack, so paint has it even when loadPackData throws an IOException.
         this.backBuffer = new GameGraphics( null, this.getWidth(), this.getHeight() );
         if( packFilename != "" )
            loadPackData( packFilename );
      } catch( IOException e ) {
      }
   }

   /**
    * The platform calls hideNotify and showNotify when the canvas leaves or returns to the screen;
    * they map onto pause and resume.
    */
   public final void hideNotify() {
      this.pause();
   }

   public final void showNotify() {
      this.resume();
   }

   /**
    * The paused flag makes repeated calls harmless. Audio is paused and every component gets event
    * 3, from the bottom of the list to the top. An IOException from a component sets the
    * memory-error flag and exits the app.
    */
   public final void pause() {
      synchronized( this.pauseLock ) {
         if( !paused ) {
            this.paused = true;
            AudioHolder.audio.pause();
            try {
               for( Component comp = this.lastItem; comp != null; comp = this.nextItem( comp ) )
                  comp.handleEvent( 3 );
            } catch( IOException e ) {
               this.app.memoryError = true;
               this.app.exit();
            }
         }
         this.pauseLock.notify();
      }
   }

   /**
    * Does nothing unless the screen is paused. It marks the whole view dirty if any component is
    * attached, asks for a bottom-bar redraw, resumes audio and sends event 4 to every component
    * from the bottom of the list up.
    */
   private void resume() {
      synchronized( this.pauseLock ) {
         if( this.paused ) {
            this.paused = false;
            if( this.getFirstItem() != null )
               this.updateItem( null, null );
            this.needsRepaint = true;

            AudioHolder.audio.resume();

            try {
               for( Component comp = this.lastItem; comp != null; comp = this.nextItem( comp ) )
                  comp.handleEvent( 4 );
            } catch( IOException e ) {
               this.app.memoryError = true;
               this.app.exit();
            }
         }
         this.pauseLock.notify();
      }
   }

   public final void showAlert( AlertType type, String title, String message, int time ) {
      Alert alert = new Alert( title );
      alert.setTimeout( time );
      alert.setString( message );
      alert.setType( type );

      display.setCurrent( alert );
   }

   public final int getScreenWidth() {
      return this.getWidth();
   }

   /**
    * Height of the area the components draw in: the canvas minus the bottom bar, or the whole
    * canvas before initBottomBar has run.
    */
   public final int getViewHeight() {
      if( this.bottomBar != null )
         return this.getHeight() - this.bottomBar.getHeight();
      else
         return this.getHeight();
   }

   private static int currentTimeMs() {
      return ( int )System.currentTimeMillis();
   }

   public static final int elapsedMs() {
      return GameScreen.currentTimeMs() - GameScreen.startTime;
   }

   /**
    * Factory hook for loadItem. As shown it returns null, so loadItem yields null unless a
    * subclass overrides it.
    */
   public LinkedNode createNode( int id ) {
      return null;
   }

   protected void onEvent( int eventType ) throws IOException {
   }

   protected void onLoad() throws IOException {
   }

   protected void onExit() throws IOException {
   }

   public final void quit() {
      this.quitRequested = true;
   }

   /**
    * One frame step, normally called through callSerially at the end of paint.
    */
   public final void run() {
      // Returning here without calling repaint ends the run/paint chain until the platform paints
      // the canvas again.
      if( this.paused || !this.isShown() )
         return;
      if( this.quitRequested )
         this.app.exit();
      else {
         // paintLock keeps this update from overlapping a paint.
         synchronized( this.paintLock ) {
            try {
               this.drainKeys();
               int currentTime = GameScreen.elapsedMs();
               this.dispatching = true;
               // Components update from lastItem (lowest depth) toward firstItem. dispatching is
               // set so that a removal during the walk keeps the cursor on the next item.
               for( Component comp = this.startReverseIteration(); comp != null; comp = this.nextCursor() )
                  comp.update( currentTime );
               this.clearCursor();
               this.onEvent( 2 );
               if( this.showFps )
                  this.updateFps( currentTime );
               this.needsRepaint = true;
               this.repaint();
            } catch( Throwable t ) {
               // Any error thrown by an update or a hook, including running out of memory, ends
               // the app with the memory-error flag set.
               this.app.memoryError = true;
               this.app.exit();
            }
         }
      }
   }

   /**
    * Builds the soft-key bar: a component with depth -1 holding two MenuList labels, one aligned
    * to each side. The bar takes the full canvas width and the height of the left label.
    */
   public final void initBottomBar() throws IOException {
      this.bottomBar = new Component( this, 0 );
      this.bottomBar.setStyle( 1 );
      this.bottomBar.setDepth( -1 );
      this.bottomBar.init();
      this.leftButton = new MenuList( this );
      leftButton.setAlignment( 1, 2 );
      this.leftButton.setText( "", true );
      this.leftButton.init();
      this.bottomBar.addChild( this.leftButton );
      this.rightButton = new MenuList( this );
      this.rightButton.setAlignment( 3, 2 );
      this.rightButton.setText( "", true );
      this.rightButton.init();
      this.bottomBar.addChild( this.rightButton );
      this.bottomBar.setSize( this.getWidth(), this.leftButton.getHeight() );
      // The bar's bottom edge is placed at y 297.
      this.bottomBar.setPosition( 0, 297 - this.bottomBar.getHeight() );
   }

   /**
    * Needs initBottomBar first. With no buttons, the NullPointerException is caught and the call
    * does nothing.
    */
   public final void setSoftKeyIds( int left, int right ) {
      this.needsRepaint = true;
      try {
         this.leftButton.setTextId( left, true );
         this.rightButton.setTextId( right, true );
      } catch( Exception e ) {
      }
   }

   /**
    * Called on the event thread. The lock on keyQueue keeps it in step with dequeueKey on the run
    * thread.
    */
   private void enqueueKey( int key ) {
      synchronized( keyQueue ) {
         if( keyCount < 32 ) {
            // Wraps the tail index. For example, head 30 with 5 queued values writes slot 35 - 32
            // = 3.
            int tail = keyHead + keyCount;
            if( tail >= 32 )
               tail -= 32;
            keyQueue[tail] = key;
            ++keyCount;
         }
      }
   }

   /**
    * Returns 0 when the queue is empty. keyPressed never queues a 0, so 0 always means the queue
    * is empty.
    */
   private int dequeueKey() {
      synchronized( keyQueue ) {
         int key = 0;
         if( keyCount > 0 ) {
            key = keyQueue[keyHead];
            --keyCount;
            ++keyHead;
            if( keyHead == 32 )
               keyHead = 0;
         }
         return key;
      }
   }

   /**
    * Dispatches every queued key, in order, before the frame's updates run.
    */
   private void drainKeys() throws IOException {
      for( int key = dequeueKey(); key != 0; key = dequeueKey() )
         dispatchKey( key );
   }

   /**
    * Keys arriving while paused are ignored. Key codes that map to 0 are never queued.
    */
   protected final void keyPressed( int keyCode ) {
      if( paused )
         return;
      int key;
      if( ( key = this.mapKey( keyCode ) ) != 0 )
         this.enqueueKey( key );
   }

   protected final void keyReleased( int keyCode ) {
      if( paused )
         return;
      int key;
      // The release flag sits above every key bit that mapKey produces (the highest is 0x400000),
      // so dispatchKey can strip it off cleanly.
      if( ( key = this.mapKey( keyCode ) ) != 0 )
         this.enqueueKey( key | 0x1000000 );
   }

   // Maps a key code to a set of key flags; digit keys carry their own bit plus a direction bit.
   private final int mapKey( int keyCode ) {
      int key = 0;
      try {
         // The game-action step comes first; the checks below can replace its result. Some
         // platforms throw here for codes they do not recognise, and that throw is swallowed,
         // leaving 0.
         switch( this.getGameAction( keyCode ) ) {
            case Canvas.UP:
               key = 0x4000;
               break;
            case Canvas.LEFT:
               key = 0x1000;
               break;
            case Canvas.RIGHT:
               key = 0x2000;
               break;
            case Canvas.DOWN:
               key = 0x8000;
               break;
            case Canvas.FIRE:
               key = 0x10000;
               break;
         }
      } catch( Exception e ) {
      }
      // Soft-key codes return at once, so neither the digit table nor the fire rule below applies
      // to them.
      switch( keyCode ) {
         // soft keys
         case -21:
         case 21:
            return 0x200000;
         case -22:
         case 22:
            return 0x400000;
      }
      // The number keys, star and pound replace the game action: the low 12 bits hold the key's
      // own bit, and 2, 4, 5, 6 and 8 also carry UP, LEFT, FIRE, RIGHT and DOWN, so '2' is
      // 0x4 | 0x4000.
      switch( keyCode ) {
         case Canvas.KEY_POUND:
            key = 0x800;
            break;
         case Canvas.KEY_STAR:
            key = 0x400;
            break;
         case Canvas.KEY_NUM0:
            key = 0x1;
            break;
         case Canvas.KEY_NUM1:
            key = 0x80002;
            break;
         case Canvas.KEY_NUM2:
            key = 0x4004;
            break;
         case Canvas.KEY_NUM3:
            key = 0x100008;
            break;
         case Canvas.KEY_NUM4:
            key = 0x1010;
            break;
         case Canvas.KEY_NUM5:
            key = 0x10020;
            break;
         case Canvas.KEY_NUM6:
            key = 0x2040;
            break;
         case Canvas.KEY_NUM7:
            key = 0x20080;
            break;
         case Canvas.KEY_NUM8:
            key = 0x8100;
            break;
         case Canvas.KEY_NUM9:
            key = 0x40200;
            break;
      }
      // a plain fire press acts as the left soft key
      if( key == 0x10000 )
         key = 0x200000;
      return key;
   }

   /**
    * Splits off the release flag and offers the key to components from firstItem (the top) down
    * through prev links until one reports it handled. A press passes the low 12 digit bits and the
    * high action bits separately; a release passes only the action bits. After the walk, onEvent
    * gets 1 for a press and 0 for a release.
    */
   private boolean dispatchKey( int value ) throws IOException {
      boolean handled = false;
      boolean keyReleased = ( value & 0x1000000 ) != 0;
      value &= ~0x1000000;
      this.dispatching = false;
      for( Component comp = this.startIteration(); comp != null; comp = this.prevCursor() ) {
         if( keyReleased )
            handled = comp.onKeyReleased( value & 0xFFFFF000 );
         else
            handled = comp.onKeyPressed( value & 0xFFF, value & 0xFFFFF000 );
         if( handled )
            break;
      }
      this.clearCursor();
      this.onEvent( keyReleased ? 0 : 1 );
      return handled;
   }

   /**
    * Audio is updated on every paint. The Graphics is attached to the back buffer for this call
    * only and detached before callSerially queues the next run().
    */
   public final void paint( Graphics g ) {
      AudioHolder.audio.update();
      this.backBuffer.setGraphics( g );
      this.backBuffer.setSize( this.getWidth(), this.getHeight() );

      synchronized( paintLock ) {
         // The first clip is the view without the bottom bar, so components cannot draw over it.
         this.backBuffer.setClip( 0, 0, this.getScreenWidth(), this.getViewHeight() );
         if( this.loadProgress < 100 )
            this.drawLoadingBar( this.backBuffer );
         else {
            this.drawItems( this.backBuffer );
            // The bar is drawn only when needsRepaint is set, under its own clip. It is never
            // drawn while the loading bar is showing.
            if( this.bottomBar != null && this.needsRepaint ) {
               this.needsRepaint = false;

               this.backBuffer.setClip( 0, this.getHeight() - this.bottomBar.getHeight(), this.getWidth(), this.bottomBar.getHeight() );
               this.bottomBar.paint( this.backBuffer );
            }
         }

         Rect clip;
         // An empty clip means nothing was drawn, so dirtyRegion keeps its previous value.
         if( ( clip = this.backBuffer.getClip() ).width > 0 && clip.height > 0 ) {
            this.dirtyRegion.copyFrom( clip );
            this.backBuffer.resetClip();
         }
         paintLock.notify();
      }

      g.setClip( 0, 0, this.getWidth(), this.getHeight() );
      this.backBuffer.setGraphics( null );
      Display.getDisplay( app ).callSerially( this );
   }

   public final void showMessage( String message ) {
      try {
         if( this.messageBox == null ) {
            // The eight values go through the shared scratch array to the MenuList constructor.
            // The box is built once and reused until setLoadProgress drops it.
            int[] params = getSharedInts();
            params[0] = colorWhite;
            params[1] = 0;
            params[2] = colorBlack;
            params[3] = 2;
            params[4] = 1;
            params[5] = -1;
            params[6] = 0;
            params[7] = 1;
            this.messageBox = new MenuList( this, params );
            this.messageBox.init();
         }
         this.messageBox.setText( message, true );
         // Shift binds looser than minus, so x is (screen width - box width) / 2; for example 240
         // and 100 give 70. y is 12 pixels below the middle of the view.
         this.messageBox.setPosition( this.getScreenWidth() - this.messageBox.getWidth() >> 1, ( this.getViewHeight() >> 1 ) + 12
         );
      } catch( Exception e ) {
      }
   }

   /**
    * Reaching 100 or more discards the message box and asks for a bottom-bar redraw, so the next
    * paint shows the components.
    */
   public final void setLoadProgress( int progress ) {
      this.loadProgress = progress;
      if( this.loadProgress >= 100 ) {
         this.messageBox = null;
         this.needsRepaint = true;
      }
   }

   /**
    * Clears the screen and draws the message and a 102x12 yellow frame centred in the view. Inside
    * the frame, a 10-pixel-high strip is red for loadProgress pixels, with a dark-red outline, and
    * gray for the other 100 - loadProgress pixels.
    */
   private void drawLoadingBar( GameGraphics g ) {
      g.fillRect( null, colorBackground );
      if( this.messageBox != null )
         this.messageBox.paint( g );
      progressRect.setBounds( this.getScreenWidth() - 102 >> 1, ( this.getViewHeight() - 12 >> 1 ) - 1, 102, 12 );
      g.drawRect( progressRect, colorYellow );
      progressRect.x++;
      progressRect.y++;
      progressRect.height -= 2;
      // The red width is the progress value itself, so the strip assumes values from 0 to 100. For
      // example, 40 gives 40 red pixels followed by 60 gray ones.
      progressRect.width = this.loadProgress;
      if( progressRect.width > 0 ) {
         g.fillRect( progressRect, colorRed );
         g.drawRect( progressRect, colorDarkRed );
      }
      progressRect.x += progressRect.width;

      progressRect.width = 100 - progressRect.width;
      if( progressRect.width > 0 )
         g.fillRect( progressRect, colorGray );
   }

   /**
    * Looks up string id in packData through a table of big-endian unsigned 16-bit offsets at the
    * start of the data. Entry id starts at the offset in slot id and ends at the offset in slot id
    * + 1, so the last string needs one extra closing slot. For example, id 3 reads bytes 6 and 7
    * as the start and 8 and 9 as the end.
    */
   public final static String getString( int id ) {
      id <<= 1;
      // Masking with 0xff00 and 0x00ff removes the sign extension of the signed bytes, so offsets
      // run from 0 to 65535.
      int from = ( packData[id + 0] << 8 ) & 0xff00 | packData[id + 1] & 0x00ff;
      int till = ( packData[id + 2] << 8 ) & 0xff00 | packData[id + 3] & 0x00ff;
      // The bytes are decoded with the platform's default character encoding.
      return new String( packData, from, till - from );
   }

   public Font getFont( int size ) {
      return null;
   }

   /**
    * Links item into the list, which runs from lastItem (lowest depth) through next links to
    * firstItem (highest depth). Its area is then invalidated, and the top-item events are sent.
    */
   public final synchronized void addItem( Component item ) {
      Component owner = this.getFirstItem();
      Component ptr = owner;
      item.prev = null;
      item.next = null;
      if( owner != null ) {
         // Steps back from the top past every item that is deeper than the new one. The new item
         // goes just above the first item whose depth is equal or lower, so among equal depths the
         // newest is on top. For example, adding depth 5 above an existing depth 5 makes the new
         // item firstItem.
         while( ptr != null && ptr.getDepth() > item.getDepth() )
            ptr = this.prevItem( ptr );
         if( ptr != null ) {
            if( this.firstItem == ptr ) {
               this.firstItem = item;
               this.firstItem.next = null;
            } else
               ptr.getNext().prev = item;
            item.next = ptr.getNext();
            item.prev = ptr;
            ptr.next = item;
         } else {
            // No item has a depth at or below the new one, so it becomes the new bottom
            // (lastItem).
            this.lastItem.prev = item;
            item.next = this.lastItem;
            this.lastItem = item;
         }
      } else {
         this.firstItem = this.lastItem = item;
      }
      item.attached = true;
      // A zero width marks the dirty rectangle as empty, so invalidate starts it from the item's
      // own area rather than merging with an old one.
      item.dirtyRect.width = 0;
      item.bounds.setBounds( 0, 0, item.getWidth(), item.getHeight() );
      this.invalidate( item, null, true );
      try {
         // If the item at the top changed, the old top item gets event 1 and the new top item gets
         // event 0.
         if( owner != null &&
                 owner != this.getFirstItem() )
            owner.handleEvent( 1 );
         if( item == this.getFirstItem() )
            item.handleEvent( 0 );
      } catch( IOException e ) {
      }
   }

   /**
    * The item's screen rectangle is captured before it is unlinked, so that area can be repainted
    * without it. Whichever item ends up on top gets event 0 if it is not the one that was there
    * before.
    */
   public final void removeItem( Component item ) {
      Component oldFirst = this.getFirstItem();
      item.localToScreen( this.clipRect, item.bounds );
      item.attached = false;
      // The item's own links are still intact, so the neighbours' links can be repaired from them
      // in either order.
      if( this.firstItem == item ) {
         this.firstItem = ( Component )item.getPrev();
         if( this.firstItem != null )
            this.firstItem.next = null;
      } else
         item.getNext().prev = item.getPrev();
      if( this.lastItem == item ) {
         this.lastItem = ( Component )item.getNext();
         if( this.lastItem != null )
            this.lastItem.prev = null;
      } else
         item.getPrev().next = item.getNext();
      // While the item's links still stand, a walk over it steps back to the item it came from,
      // so the walk's next step reaches the item after the removed one.
      if( this.cursor != null && cursor == item )
         if( this.dispatching )
            this.cursor = this.prevItem( item );
         else
            this.cursor = this.nextItem( item );
      item.next = null;
      item.prev = null;
      // Repaints the area the removed item covered, sending the overlap event to the items that
      // remain.
      this.invalidate( null, this.clipRect, true );
      Component comp;
      if( ( comp = this.getFirstItem() ) != null && comp != oldFirst ) {
         try {
            comp.handleEvent( 0 );
         } catch( IOException e ) {
         }
      }
   }

   /**
    * Runs after an item moves or resizes. It compares the screen rectangle of its stored bounds
    * with its current position and size, and only acts if they differ.
    */
   public final void layoutItem( Component item ) {
      item.localToScreen( this.clipRect, item.bounds );
      if( this.clipRect.x != item.getX() ||
              this.clipRect.y != item.getY() ||
              this.clipRect.width != item.getWidth() ||
              this.clipRect.height != item.getHeight() ) {
         // First repaints the old area, then stores the new rectangle, clipped to the view and
         // turned into local coordinates, as the item's bounds, and marks that area dirty.
         this.invalidate( null, this.clipRect, true );
         this.dirtyRegion.setBounds( 0, 0, this.getScreenWidth(), this.getViewHeight() );
         this.invalidRect.setBounds( item.getX(), item.getY(), item.getWidth(), item.getHeight() );
         this.invalidRect.intersect( this.dirtyRegion );
         item.screenToLocal( item.bounds, this.invalidRect );
         this.updateItem( item, null );
      }
   }

   /**
    * Finds a screen rectangle in clipRect: the area intersected with the owner's bounds, the
    * owner's whole bounds, the given screen area, or the whole view. It then adds the overlap to
    * the dirty rectangle of every item that touches it. If the area does not overlap the owner at
    * all, nothing is marked.
    */
   private void invalidate( Component owner, Rect area, boolean lookAtDepth ) {
      if( owner != null ) {
         if( area != null ) {
            tmpRect.copyFrom( area );
            if( !tmpRect.intersect( owner.bounds ) )
               return;
            owner.localToScreen( this.clipRect, tmpRect );
         } else
            owner.localToScreen( this.clipRect, owner.bounds );
      } else if( area != null )
         this.clipRect.copyFrom( area );
      else
         this.clipRect.setBounds( 0, 0, this.getScreenWidth(), this.getViewHeight() );
      // Before any dirty marking, each overlapped item gets event 2.
      if( lookAtDepth ) {
         for( Component item = this.lastItem; item != null; item = this.nextItem( item ) ) {
            item.screenToLocal( this.tmpRect, this.clipRect );
            if( this.tmpRect.intersect( item.bounds ) ) {
               try {
                  item.handleEvent( 2 );
               } catch( IOException e ) {
               }
            }
         }
      }
      // The walk goes from the bottom up and grows clipRect by each item's dirty area on screen,
      // so items above are checked against the enlarged region and get repainted where a lower
      // item will draw.
      for( Component item = this.lastItem; item != null; item = this.nextItem( item ) ) {
         item.screenToLocal( this.tmpRect, this.clipRect );
         if( this.tmpRect.intersect( item.bounds ) ) {
            // A zero width means the item has no pending dirty area, so the overlap replaces it
            // instead of being merged into it.
            if( item.dirtyRect.width == 0 )
               item.dirtyRect.copyFrom( this.tmpRect );
            else
               item.dirtyRect.include( this.tmpRect );
            item.localToScreen( this.invalidRect, item.dirtyRect );
            this.clipRect.include( this.invalidRect );
         }
      }
   }

   /**
    * Once the current window has passed, the text shows milliseconds per frame, not frames per
    * second. For example, a window that ended at 5000 ms, checked at 5200 ms, gives diff 1200;
    * with 24 frames painted that is 50.
    */
   private void updateFps( int currentTime ) {
      if( currentTime > this.fpsWindowStart ) {
         int diff = 1000 + currentTime - this.fpsWindowStart;
         if( this.frameCount > 0 )
            this.fps = diff / this.frameCount;
         else
            this.fps = 1000;
         this.frameCount = 0;
         this.fpsWindowStart = currentTime + 1000;
      }
      this.fpsText = new StringBuffer().append( this.fps ).append( " milli per" ).toString();
      this.fpsRect.width = this.font.stringWidth( this.fpsText );
      this.updateItem( null, this.fpsRect );
   }

   /**
    * Paints only the items with a dirty rectangle, from the bottom up, each clipped to its own
    * dirty area on screen, then clears that area. Every call counts as one frame for updateFps.
    */
   private void drawItems( GameGraphics g ) {
      int oldOriginX = g.getOriginX(), oldOriginY = g.getOriginY();
      g.beginPaint();
      g.setOrigin( 0, 0 );
      for( Component item = this.lastItem; item != null; item = this.nextItem( item ) )
         if( item.dirtyRect.width > 0 ) {
            item.localToScreen( this.clipRect, item.dirtyRect );
            g.clipTo( this.clipRect );
            // The rectangle is cleared before the item paints, so an invalidation raised during
            // its paint is kept for the next frame.
            item.dirtyRect.width = 0;
            item.paint( g );
         }
      if( this.showFps && this.fpsText != null )
         g.drawString( this.font, this.fpsText, this.fpsColor, this.fpsRect.x, this.fpsRect.y );
      this.frameCount++;
      g.setOrigin( oldOriginX, oldOriginY );
      g.endPaint();
   }

   private void clearCursor() {
      this.cursor = null;
   }

   /**
    * Starts a top-down walk, used by key dispatch.
    */
   private Component startIteration() {
      this.cursor = this.getFirstItem();
      return this.cursor;
   }

   /**
    * Starts a bottom-up walk, used by the update pass.
    */
   private Component startReverseIteration() {
      this.cursor = this.lastItem;
      return this.cursor;
   }

   private Component nextCursor() {
      if( this.cursor != null )
         this.cursor = this.nextItem( this.cursor );
      return this.cursor;
   }

   private Component prevCursor() {
      if( this.cursor != null )
         this.cursor = this.prevItem( this.cursor );
      return this.cursor;
   }

   public final Component getFirstItem() {
      return this.firstItem;
   }

   /**
    * The list stores its links as a more general type; these helpers cast them back to Component.
    */
   private static Component nextItem( Component item ) {
      return ( Component )item.getNext();
   }

   private static Component prevItem( Component item ) {
      return ( Component )item.getPrev();
   }

   /**
    * Marks the area dirty and also sends the overlap event to every affected item; updateItem only
    * marks it dirty.
    */
   public final void refreshItem( Component item, Rect rect ) {
      this.invalidate( item, rect, true );
   }

   public final void updateItem( Component item, Rect rect ) {
      this.invalidate( item, rect, false );
   }

   /**
    * Searches from the top item down and returns the highest match, or null when no item has that
    * id.
    */
   public final Component findItemById( int id ) {
      for( Component iter = this.getFirstItem(); iter != null; iter = this.prevItem( iter ) )
         if( iter.getId() == id )
            return iter;
      return null;
   }

   /**
    * Index 625 means unseeded, so the first nextMtValue would regenerate the table; the
    * constructor seeds it anyway. mtMagic[0] is 0, so words with a clear low bit get no extra XOR
    * during regeneration.
    */
   private void initMtMagic() {
      this.mtIndex = 625;
      this.mtMagic[0] = 0;
      this.mtMagic[1] = 0x9908B0DF;
   }

   /**
    * Fills all 624 words from the seed, each from the word before it, its bits shifted right by
    * 30, and its index. The loop leaves mtIndex at 624, so the first draw regenerates the table.
    */
   private void seedMt( int seed ) {
      this.mtState[0] = seed;
      this.mtIndex = 1;
      for( ; this.mtIndex < 624; this.mtIndex++ )
         this.mtState[this.mtIndex] = this.mtIndex +
                 0x6C078965 *
                 ( this.mtState[this.mtIndex - 1] ^ this.mtState[this.mtIndex - 1] >> 30 );
   }

   /**
    * When the 624 words are used up, the whole table is rebuilt in place: each word combines its
    * top bit with the low 31 bits of the next word and is XORed with the word 397 places ahead,
    * wrapping at the end. The word handed out is then scrambled by four shift-and-mask steps.
    */
   private int nextMtValue() {
      if( this.mtIndex >= 624 ) {
         int i;
         // The first 227 words read their partner 397 ahead, where the words have not been rebuilt
         // yet. The second loop reads words from the start that have already been rebuilt in this
         // pass.
         for( i = 0; i < 623 - 396; i++ ) {
            int xx;
            xx = this.mtState[i] & 0x80000000 | this.mtState[i + 1] & 0x7FFFFFFF;
            this.mtState[i] = this.mtState[i + 397] ^ xx >> 1 ^ this.mtMagic[xx & 0x1];
         }
         for( ; i < 623; i++ ) {
            int xx;
            xx = this.mtState[i] & 0x80000000 | this.mtState[i + 1] & 0x7FFFFFFF;
            this.mtState[i] = this.mtState[i + ( 397 - 624 )] ^ xx >> 1 ^ this.mtMagic[xx & 0x1];
         }
         // The last word wraps around to word 0 for its low bits.
         int xx;
         xx = this.mtState[623] & 0x80000000 | this.mtState[0] & 0x7FFFFFFF;
         this.mtState[623] = this.mtState[396] ^ xx >> 1 ^ this.mtMagic[xx & 0x1];
         this.mtIndex = 0;
      }
      int val = this.mtState[this.mtIndex++];
      val ^= val >> 11;
      val ^= val << 7 & 0x9D2C5680;
      val ^= val << 15 & 0xEFC60000;
      val ^= val >> 18;
      return val;
   }

   /**
    * The result is the raw generator value modulo bound; bound must not be 0.
    */
   public final int nextMtBelow( int bound ) {
      return this.nextMtValue() % bound;
   }

   private void setRandomSeed( int seed ) {
      this.random.setSeed( seed );
   }

   /**
    * Negative values from java.util.Random are flipped to positive before the remainder is taken.
    */
   private int nextPositiveRandom() {
      int val = this.random.nextInt();
      return val >= 0 ? val : -val;
   }

   public final int nextRandomBelow( int bound ) {
      return this.nextPositiveRandom() % bound;
   }

   protected void loadState( DataInputStream in ) throws IOException {
   }

   protected void saveState( DataOutputStream out ) throws IOException {
   }

   /**
    * Opens an existing store without creating it, reads record 1 and hands the bytes to the
    * loadState hook. Any failure, including a missing store, returns false. The store and streams
    * are closed in every case.
    */
   public static boolean loadFromRecordStore( String recordStoreName ) {
      boolean success = false;
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      RecordStore recordStore = null;
      try {
         if( ( recordStore = RecordStore.openRecordStore( recordStoreName, false ) ) != null ) {
            byte[] data = recordStore.getRecord( 1 );
            byteStream = new ByteArrayInputStream( data );
            dataStream = new DataInputStream( byteStream );
            instance.loadState( dataStream );
            success = true;
         }
      } catch( Exception e ) {
      } finally {
         try {
            if( recordStore != null )
               recordStore.closeRecordStore();
         } catch( RecordStoreException e ) {
         }
         closeQuietly( dataStream );
         closeQuietly( byteStream );
      }
      return success;
   }

   /**
    * Serialises through the saveState hook and writes record 1. A new store has no record 1, so
    * the data is added instead, and in a new store the first added record gets id 1.
    */
   public static boolean saveToRecordStore( String name, boolean create ) {
      boolean success = false;
      RecordStore store = null;
      ByteArrayOutputStream o = null;
      DataOutputStream outStream = null;
      try {
         store = RecordStore.openRecordStore( name, create );
         o = new ByteArrayOutputStream();
         outStream = new DataOutputStream( o );
         instance.saveState( outStream );
         byte[] data = o.toByteArray();
         try {
            store.setRecord( 1, data, 0, data.length );
            success = true;
         } catch( InvalidRecordIDException e ) {
            store.addRecord( data, 0, data.length );
            success = true;
         }
      } catch( RecordStoreException e ) {
      } catch( IOException e ) {
      } finally {
         try {
            if( store != null )
               store.closeRecordStore();
         } catch( RecordStoreException e ) {
         }
         closeQuietly( outStream );
         closeQuietly( o );
      }
      return success;
   }

   private static int lastEntrySize = 0;

   private static int getCurrentEntrySize() {
      return lastEntrySize;
   }

   private static Hashtable imageCache = new Hashtable();

   /**
    * The table reference is dropped before the collector runs, so the old table and its images can
    * be reclaimed before a new empty table is made.
    */
   public final static void clearImageCache() {
      imageCache = null;
      System.gc();
      System.gc();
      imageCache = new Hashtable();
   }

   /**
    * Parses one pack entry as an ImageMask. The stream is closed afterwards, even if parsing
    * throws.
    */
   private static ImageMask loadEntry( int pack, int index ) throws IOException {
      DataInputStream dataInput = null;
      try {
         dataInput = openEntryStream( pack, index );
         return new ImageMask( dataInput );
      } finally {
         closeQuietly( dataInput );
      }
   }

   private ImageMask getCachedEntry( int pack, int index ) throws IOException {
      // The key packs the pack number above the index, with +1 so that pack 0, index 0 does not
      // give key 0. For example, pack 2, index 5 gives 518.
      Integer key = new Integer( ( pack << 8 ) + index + 1 );
      ImageMask mask = ( ImageMask )GameScreen.imageCache.get( key );
      if( mask == null ) {
         mask = loadEntry( pack, index );
         if( mask != null )
            GameScreen.imageCache.put( key, mask );
      }
      return mask;
   }

   public final FrameImage getSprite( int imagePack, int imageIndex, int targetPack, int targetIndex, int maskPack, int maskIndex ) throws IOException {
      // With a valid target pair, the base image is rebuilt using the target entry's data (see
      // combineImages); otherwise the plain image is used.
      Image image;
      if( targetPack >= 0 && targetIndex >= 0 )
         image = getMaskedImage( imagePack, imageIndex, targetPack, targetIndex );
      else
         image = getImage( imagePack, imageIndex );
      // A negative mask pack means no mask is wanted. null comes back when the image or the
      // requested mask could not be loaded.
      if( image != null ) {
         if( maskPack < 0 )
            return new FrameImage( image, null );
         ImageMask mask = getCachedEntry( maskPack, maskIndex );
         if( mask != null )
            return new FrameImage( image, mask );
      }
      return null;
   }

   /**
    * Cached by the same key formula as getCachedEntry; a failed load is not cached, so it is tried
    * again next time.
    */
   public static Image getImage( int pack, int index ) throws IOException {
      Integer key = new Integer( ( pack << 8 ) + index + 1 );
      Image image = ( Image )GameScreen.imageCache.get( key );
      if( image == null ) {
         image = loadRawImage( pack, index );
         if( image != null )
            GameScreen.imageCache.put( key, image );
      }
      return image;
   }

   private static Image getMaskedImage( int sourcePack, int sourceIndex, int maskPack, int maskIndex ) throws IOException {
      // All four numbers go into one int key. For example, mask (2, 3) over source (1, 4) gives
      // 0x02030105.
      Integer key = new Integer( ( maskPack << 24 ) + ( maskIndex << 16 ) + ( sourcePack << 8 ) + sourceIndex + 1 );
      Image image = ( Image )GameScreen.imageCache.get( key );
      if( image == null ) {
         image = loadMaskedImage( sourcePack, sourceIndex, maskPack, maskIndex );
         if( image != null )
            GameScreen.imageCache.put( key, image );
      }
      return image;
   }

   private static byte[] readEntryBytes( int pack, int index ) throws IOException {
      DataInputStream dataInput = null;
      byte[] data = null;
      try {
         dataInput = openEntryStream( pack, index );
         // The size comes from lastEntrySize, which openEntryStream has just set. The array is
         // only correct if nothing opens another entry in between.
         data = new byte[getCurrentEntrySize()];
         dataInput.read( data );
         return data;
      } finally {
         closeQuietly( dataInput );
      }
   }

   /**
    * Holds up to 28600 bytes of the pack loaded last. Another pack is read into a new array, so a
    * stream still in use keeps the bytes of its own pack.
    */
   private static byte[] resourceBuffer;
   /**
    * Which pack resourceBuffer holds; -1 means none is loaded yet.
    */
   private static int loadedPack = -1;

   /**
    * Returns a stream positioned at the start of entry index in a pack. The pack is laid out as an
    * int entry count, an int total length, then one int offset per entry, all measured from the
    * start of the pack. As a side effect, the entry's size is stored in lastEntrySize.
    */
   private static DataInputStream openEntryStream( int pack, int index ) throws IOException {
      InputStream resourceStream = null;
      DataInputStream dataInput = null;
      ByteArrayInputStream inputStream = null;
      try {
         if( pack != loadedPack ) {
            // Pack numbers double as string ids: the resource name of a pack is the string with
            // the same number.
            String packName = GameScreen.getString( pack );
            resourceStream = instance.getClass().getResourceAsStream( packName );
            resourceBuffer = new byte[28600 ];
            // One read may return less than the stream holds, so reads go on until it ends.
            int read = 0, n;
            // The loop ends at end of stream (-1), or when the buffer is full, because a read
            // asking for 0 bytes returns 0.
            while( ( n = resourceStream.read( resourceBuffer, read, resourceBuffer.length - read ) ) > 0 )
               read += n;
            loadedPack = pack;
         }
         // A fresh stream over the cached buffer is made on every call, so each caller starts
         // reading from the header.
         inputStream = new ByteArrayInputStream( resourceBuffer );
         dataInput = new DataInputStream( inputStream );
         int numFiles = dataInput.readInt();
         if( index >= numFiles )
            throw new IOException( "PackRat: Index > NumFiles" );
         int packFileLen = dataInput.readInt();
         int index0 = 0,  index1 = 0;
         // Every offset is read, so the stream ends up just past the header whichever entry is
         // wanted.
         for( int i = 0; i < numFiles; i++ ) {
            int nextIndex = dataInput.readInt();
            if( i == index )
               index0 = nextIndex;
            else if( i == index + 1 )
               index1 = nextIndex;
         }
         // The last entry has no following offset and ends at the pack's total length. For
         // example, with 3 entries, entry 2 runs from its offset to packFileLen.
         if( index1 == 0 )
            index1 = packFileLen;
         lastEntrySize = index1 - index0;
         // The header is 8 bytes plus 4 per entry, so with 3 entries it is 20 bytes, and an entry
         // at offset 50 needs a 30-byte skip.
         int skipBytes = index0 - ( 8 + ( 4 * numFiles ) );
         if( skipBytes > 0 )
            dataInput.skipBytes( skipBytes );
      } finally {
         // Closing a stream over a byte array has no effect, so the stream returned below can
         // still be read after these calls.
         closeQuietly( dataInput );
         closeQuietly( inputStream );
         closeQuietly( resourceStream );
      }
      return dataInput;
   }

   private static int imageLoadCount = 0;

   private final static Image loadRawImage( int pack, int index ) throws IOException {
      byte[] data = null;
      try {
         data = readEntryBytes( pack, index );
         imageLoadCount++;
         return Image.createImage( data, 0, data.length );
      } catch( Exception ex ) {
         // Any failure, including a format the platform rejects, becomes an IOException carrying
         // the index and the data length, or -1 if the bytes were never read.
         throw new IOException( "index" + index + "data len" + ( data == null ? -1 : data.length ) + "e " + ex.toString() );
      }
   }

   private final static Image loadMaskedImage( int sourcePack, int sourceIndex, int maskPack, int maskIndex ) throws IOException {
      DataInputStream sourceStream = null;
      DataInputStream maskStream = null;
      try {
         // The mask stream is opened second, so getCurrentEntrySize gives the size of the mask
         // entry.
         sourceStream = openEntryStream( sourcePack, sourceIndex );
         maskStream = openEntryStream( maskPack, maskIndex );
         return combineImages( sourceStream, maskStream, getCurrentEntrySize() );
      } finally {
         closeQuietly( sourceStream );
         closeQuietly( maskStream );
      }
   }

   // Rebuilds a PNG from the source header, the replacement palette data and the source chunks,
   // dropping the source's own PLTE chunk and stopping after IEND.
   private final static Image combineImages( DataInputStream sourceStream, DataInputStream maskStream, int maskSize ) throws IOException {
      ByteArrayOutputStream outputStream = null;
      ByteArrayOutputStream chunkBuffer = null;
      DataOutputStream chunkWriter = null;
      byte[] imageData;
      try {
         outputStream = new ByteArrayOutputStream();
         // 33 bytes is the PNG signature (8 bytes) followed by the IHDR chunk (25 bytes: length,
         // type, 13 data bytes, CRC).
         byte[] imgHeader = new byte[33];
         sourceStream.read( imgHeader );
         outputStream.write( imgHeader );

         // The whole mask entry is copied in raw, right after the header, as ready-made chunk
         // bytes.
         byte[] imgMaskData = new byte[maskSize];
         maskStream.read( imgMaskData );
         outputStream.write( imgMaskData );

         int chunkType;
         // Each chunk is re-emitted unchanged, with its length, type, data and CRC. The one type
         // skipped is the one named in the comment above.
         do {
            int length = sourceStream.readInt();
            chunkType = sourceStream.readInt();
            chunkBuffer = new ByteArrayOutputStream( length + 12 );
            chunkWriter = new DataOutputStream( chunkBuffer );
            chunkWriter.writeInt( length );
            chunkWriter.writeInt( chunkType );
            if( length > 0 ) {
               byte[] chunkData = new byte[length];
               sourceStream.read( chunkData );
               chunkBuffer.write( chunkData );
            }
            int crc = sourceStream.readInt();
            chunkWriter.writeInt( crc );
            if( chunkType != 1347179589 )
               outputStream.write( chunkBuffer.toByteArray() );
         } while( chunkType != 1229278788 );

         imageData = outputStream.toByteArray();
      } finally {
         closeQuietly( chunkWriter );
         closeQuietly( chunkBuffer );
         closeQuietly( outputStream );
      }
      imageLoadCount++;
      return Image.createImage( imageData, 0, imageData.length );
   }

   private static void closeQuietly( InputStream stream ) {
      try {
         if( stream != null )
            stream.close();
      } catch( Exception e ) {
      }
   }

   private static void closeQuietly( OutputStream stream ) {
      try {
         if( stream != null )
            stream.close();
      } catch( Exception e ) {
      }
   }

   public static void loadPackData( String filename ) throws IOException {
      DataInputStream dataInput = null;
      InputStream packStream = null;
      try {
         packStream = instance.getClass().getResourceAsStream( filename );
         dataInput = new DataInputStream( packStream );
         // The leading big-endian length counts its own 4 bytes, so the table is 4 bytes shorter.
         // readFully throws if the resource ends early.
         int packFileLen = dataInput.readInt();
         packData = new byte[packFileLen - 4 ];
         dataInput.readFully( packData );
      } finally {
         closeQuietly( dataInput );
         closeQuietly( packStream );
      }
   }

   /**
    * An entry starts with a 16-bit type id, which createNode turns into a component; the rest of
    * the entry goes to that component's load. An unknown type gives null and the data is not read.
    */
   public final Component loadItem( int pack, int index ) throws IOException {
      DataInputStream dataInput = null;
      Component item = null;

      try {
         dataInput = openEntryStream( pack, index );
         int typeId = dataInput.readShort();
         item = ( Component )this.createNode( typeId );
         if( item != null )
            item.load( dataInput );
      } finally {
         closeQuietly( dataInput );
      }
      return item;
   }

   /**
    * Playback is stopped before sound is turned off, so nothing keeps playing after the flag
    * changes.
    */
   public final void setSoundEnabled( boolean value ) {
      if( !value )
         AudioHolder.audio.stop();
      soundEnabled = value;
      AudioHolder.setEnabled( soundEnabled );
   }

   /**
    * Turns a 16.16 value into an int. For example, 1.5 (98304) gives 1 and -1.5 (-98304) gives -1,
    * because the arithmetic shift rounds down and negatives get +1.
    */
   public final static int fixedCeil( int a ) {
      if( a >= 0 )
         return a >> 16;
      else
         return ( a >> 16 ) + 1;
   }

   /**
    * 16.16 fixed point: 3 becomes 196608.
    */
   public final static int intToFixed( int a ) {
      return a << 16;
   }

   /**
    * The product is formed in a long so that 32x32-bit products do not overflow before the shift;
    * 1.5 * 2.0 is 98304 * 131072 >> 16 = 196608.
    */
   public final static int fixedMul( int a, int b ) {
      return ( int )( ( ( ( long )a ) * b ) >> 16 );
   }

   /**
    * The dividend is widened and shifted first to keep 16 fraction bits. A b of 0 throws
    * ArithmeticException.
    */
   public final static int fixedDiv( int a, int b ) {
      return ( int )( ( ( ( long )a ) << 16 ) / b );
   }

   // Newton iteration for the square root of a^2 + b^2
   private static int fixedHypot( int aArg, int bArg ) {
      // sumSq is a^2 + b^2 in 16.16. Its square root in 16.16 is the square root of sumSq * 65536,
      // which scaled holds.
      long sumSq = ( ( ( long )aArg ) * aArg + ( ( long )bArg ) * bArg ) >> 16;
      // Starts from (sumSq + 1.0) / 2 and runs eight fixed Newton steps. For a = 1.0 and b = 0,
      // the guess is 65536 and stays there.
      long result = ( sumSq + 65536L ) >> 1;
      long scaled = sumSq << 16;
      for( int i = 0; i < 8; i++ ) {
         result = ( result + scaled / result ) >> 1;
      }
      return ( int )result;
   }

   /**
    * Returns the length of (x, y) in 16.16 and writes the unit direction (x/len, y/len) into
    * cosSinResult[0] and [1]; a zero vector gives all zeros. For example, (3.0, 4.0) is halved
    * once to (1.5, 2.0), whose length is 2.5 (163840). The cosine comes out as 39321 (0.6), and
    * the length returned is 163840 << 1 = 327680 (5.0).
    */
   public final static int toPolar( int xArg, int yArg, int[] cosSinResult ) {
      int baseLength;
      int xBase = xArg;
      int yBase = yArg;
      int signX = 1;
      int signY = 1;
      if( xBase == 0 && yBase == 0 ) {
         cosSinResult[0] = 0;
         cosSinResult[1] = 0;
         return 0;
      }
      {
         if( xBase < 0 ) {
            xBase = -xBase;
            signX = -1;
         }
         if( yBase < 0 ) {
            yBase = -yBase;
            signY = -1;
         }
      }
      int scale = 0;
      // Brings the larger component into 65536..131072 (1.0..2.0); scale counts halvings and goes
      // negative for doublings.
      while( xBase > 131072 || yBase > 131072 ) {
         xBase >>= 1;
         yBase >>= 1;
         scale++;
      }
      while( xBase < 65536 && yBase < 65536 ) {
         xBase <<= 1;
         yBase <<= 1;
         scale--;
      }
      xBase *= signX;
      yBase *= signY;
      // Normalising first keeps the squares small enough for fixedHypot, and scaling x and y
      // together leaves the direction unchanged.
      baseLength = fixedHypot( xBase, yBase );
      cosSinResult[0] = fixedDiv( xBase, baseLength );
      cosSinResult[1] = fixedDiv( yBase, baseLength );
      return scale < 0 ? ( baseLength >> -scale ) : ( baseLength << scale );
   }

   /**
    * Rounds a 16.16 value to the nearest whole number, halves away from zero, and keeps the result
    * in 16.16. For example, 1.5 (98304) has bit 0x8000 set and becomes 131072 (2.0).
    */
   public final static int fixedRound( int x ) {
      int sign;
      if( x > 0 ) {
         sign = 1;
      } else {
         x = -x;
         sign = -1;
      }
      if( ( x & 0x8000 ) != 0 )
         return sign * ( x + 65536 >> 16 << 16 );
      else
         return sign * ( x >> 16 << 16 );
   }

   // angles are 16.16 fixed point radians; 411775 is 2*PI
   public final static int fixedSin( int x ) {
      // The angle is wrapped into 0 up to 2*PI; 102944, 205887 and 308831 are the quarter, half
      // and three-quarter points.
      while( x < 0 )
         x += 411775;
      while( x >= 411775 )
         x -= 411775;
      int sign = 1;

      // The angle is folded into the first quadrant. The second quadrant is mirrored around PI/2,
      // and the third and fourth turn the sign negative.
      if( x >= 102944 && x < 205887 )
         x = 205887 - x;
      if( x >= 205887 && x < 308831 ) {
         x -= 205887;
         sign = -1;
      }
      if( x >= 308831 ) {
         x = 411775 - x;
         sign = -1;
      }
      {
         // An odd polynomial in x is evaluated in Horner form on x squared, with 65536 as 1.0.
         int xSq = fixedMul( x, x );
         int result = fixedMul( -13, xSq );
         result += 546;
         result = fixedMul( result, xSq ) - 10923;
         result = fixedMul( result, xSq ) + 65536;
         return sign * fixedMul( result, x );
      }
   }

   /**
    * The same folding as fixedSin, but the second and third quadrants turn the sign negative and
    * an even polynomial in x squared is used.
    */
   public final static int fixedCos( int x ) {
      while( x < 0 )
         x += 411775;
      while( x >= 411775 )
         x -= 411775;
      int sign = 1;
      if( x >= 102944 && x < 205887 ) {
         x = 205887 - x;
         sign = -1;
      } else if( x >= 102944 && x < 308831 ) {
         x -= 205887;
         sign = -1;
      } else if( x >= 308831 ) {
         x = 411775 - x;
      }
      {
         int xSq = fixedMul( x, x );
         int result = fixedMul( -91, xSq );
         result += 2731;
         result = fixedMul( result, xSq ) - 32768;
         result = fixedMul( result, xSq ) + 65536;
         return sign * result;
      }
   }

   /**
    * Each channel is clamped to 0..255 before packing into 0xRRGGBB, so packRgb(300, -5, 128)
    * gives 0xFF0080.
    */
   public static int packRgb( int r, int g, int b ) {
      return
              ( clamp( r, 0, 255 ) << 16 ) |
              ( clamp( g, 0, 255 ) << 8 ) |
              ( clamp( b, 0, 255 ) << 0 );
   }

   /**
    * No clamping: a channel outside 0..255 spills into the bits of its neighbours.
    */
   public static int packRgbUnclamped( int r, int g, int b ) {
      return
              ( r << 16 ) |
              ( g << 8 ) |
              ( b << 0 );
   }

   public static int[] getSharedInts() {
      return sharedInts;
   }

   /**
    * Both bounds are inclusive, and values equal to a bound return that bound.
    */
   public static int clamp( int value, int min, int max ) {
      if( value <= min )
         return min;
      if( value >= max )
         return max;
      return value;
   }

   /**
    * Swaps the two bytes, so 0x1234 becomes 0x3412; the masks drop the sign extension of the
    * promoted short.
    */
   public static short swapShortBytes( short value ) {
      return ( short )(
              ( ( value & 0x00FF ) << 8 ) |
              ( ( value & 0xFF00 ) >> 8 ) );
   }
}
