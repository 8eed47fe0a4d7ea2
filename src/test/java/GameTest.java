/*
 * Tests the game inside MicroEmulator's headless host, sharing one MIDlet and its canvas across
 * all tests. startMidlet launches it; the early tests drive the running loop, the name form and
 * the music through the MIDlet. The later tests call game classes directly: buff effects, gems,
 * skill formulas, sprite drawing and the panel stack. The stage, difficulty and key state are
 * static, so each test leaves its values for the next; skillDamageCostAndLevel sets difficulty
 * back to 0 for that reason.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, headless, once for all tests, which run in name
 * order. pauseStopsMusicAndQuitEndsLoop quits it, so the tests after it use the canvas kept here
 * rather than the running loop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   static XConnection midlet;
   static GameCanvas canvas;

   @BeforeClass
   public static void startMidlet() {
      // Starts the MIDlet class XConnection with no window; MIDletBridge then hands back that
      // running instance.
      Headless.main(new String[]{"--appclassloader", "system", "XConnection"});
      midlet = (XConnection)MIDletBridge.getCurrentMIDlet();
      canvas = XConnection.gameCanvas;
   }

   static Unit spawnUnit() {
      // spawn reads GameCanvas.animations, so set 20 must be loaded first; once it is loaded,
      // loadAnimation returns at once.
      GameCanvas.loadAnimation(20);
      Unit unit = new Unit();
      unit.spawn((short)1, (byte)20, 100, 100);
      return unit;
   }

   /**
    * The screen shown once the display has handled the events queued so far.
    */
   static Displayable current() throws InterruptedException {
      final CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(midlet).callSerially(new Runnable() {
         public void run() {
            done.countDown();
         }
      });
      // Waits at most 2 s; on timeout the screen is read anyway.
      done.await(2L, TimeUnit.SECONDS);
      return Display.getDisplay(midlet).getCurrent();
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Drops the alpha byte so results compare as 0xRRGGBB.
      return rgb[0] & 0xFFFFFF;
   }

   static Image blackImage() {
      // Same 240x320 size that paint fills, all black.
      Image image = Image.createImage(240, 320);
      image.getGraphics().setColor(0);
      image.getGraphics().fillRect(0, 0, 240, 320);
      return image;
   }

   static void tick(BuffEffect effect, int times) {
      for(int i = 0; i < times; ++i) {
         effect.tick();
      }
   }

   @Test
   public void loopRunsOnStart() throws Exception {
      assertSame(canvas, current());
      Unit owner = spawnUnit();
      Unit looping = GameCanvas.createSprite(20, 0, true, owner, null);
      Unit.spawnPart(owner, 10, false, true);
      Unit once = (Unit)GameCanvas.stage.lastElement();
      assertTrue(once.flip);
      // Polls for up to 40 × 50 ms = 2 s until the looping sprite reaches step 1 and the one-shot
      // sprite has left the stage.
      for(int i = 0; i < 40 && (looping.animState[2] == 0 || GameCanvas.stage.contains(once)); ++i) {
         Thread.sleep(50L);
      }
      assertEquals(1, looping.animState[2]);
      assertFalse(GameCanvas.stage.contains(once));
      assertTrue(GameCanvas.stage.contains(looping));
   }

   @Test
   public void nameFormSetsPlayerName() throws Exception {
      Unit unit = spawnUnit();
      GameCanvas.createSprite(20, 0, true, unit, null);
      midlet.showScreen(1, unit);
      // Opening screen 1 is expected to clear the stage.
      assertTrue(GameCanvas.stage.isEmpty());
      Form form = (Form)current();
      TextField field = (TextField)form.get(0);
      assertEquals("李四", field.getString());
      // An empty name is refused: the form stays and the script position does not move.
      field.setString("");
      midlet.commandAction(midlet.okCommand, form);
      assertSame(form, current());
      assertEquals(0, unit.commandIndex);
      field.setString("王五");
      midlet.commandAction(midlet.okCommand, form);
      // An accepted name goes into both playerName fields, moves the script on by one, starts the
      // music and returns to the canvas.
      assertEquals("王五", XConnection.playerName);
      assertEquals("王五", GameCanvas.playerName);
      assertEquals(1, unit.commandIndex);
      assertTrue(GameCanvas.music != null);
      assertSame(canvas, current());
   }

   @Test
   public void pauseStopsMusicAndQuitEndsLoop() throws Exception {
      // A player that records what the game asks of it, as this host may have no audio.
      final StringBuffer calls = new StringBuffer();
      GameCanvas.music = (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class}, new InvocationHandler() {
         public Object invoke(Object proxy, Method method, Object[] args) {
            calls.append(method.getName()).append(' ');
            // setMediaTime returns a long, so a null here would fail on unboxing; every other call
            // gets null.
            return method.getReturnType() == Long.TYPE?new Long(0L):null;
         }
      });
      GameCanvas.restartMusic();
      midlet.pauseApp();
      // restartMusic does stop, setMediaTime, start on the existing player, and pauseApp adds one
      // stop.
      assertEquals("stop setMediaTime start stop ", calls.toString());
      midlet.quit();
      // The loop runs only while XConnection.gameCanvas is this canvas, so the thread ending shows
      // that quit changed it.
      canvas.thread.join(2000L);
      assertFalse(canvas.thread.isAlive());
   }

   @Test
   public void dizzyAndSlowHoldTheOwner() {
      Unit unit = spawnUnit();
      unit.mode = 3;
      BuffEffect dizzy = new BuffEffect(2);
      dizzy.start(unit, true);
      // The first tick spawns a kind 20 sprite and returns the unit to mode 0.
      dizzy.tick();
      assertEquals(20, ((Unit)GameCanvas.stage.lastElement()).kind);
      assertEquals(0, unit.mode);
      // The unit is held for 21 ticks and freed on the 22nd, which also ends the effect.
      tick(dizzy, 20);
      assertTrue(unit.inactive);
      dizzy.tick();
      assertFalse(unit.inactive);
      assertFalse(dizzy.active);
      BuffEffect slow = new BuffEffect(3);
      slow.start(unit, true);
      // Slow lasts 32 ticks: still active after 31, over on the 32nd.
      tick(slow, 31);
      assertTrue(slow.active);
      slow.tick();
      assertFalse(slow.active);
   }

   @Test
   public void poisonDealsDamage() {
      Unit unit = spawnUnit();
      unit.hp = 1000;
      BuffEffect poison = new BuffEffect(4);
      poison.start(unit, true);
      tick(poison, 31);
      assertTrue(poison.active);
      assertEquals(10, ((Unit)GameCanvas.stage.lastElement()).kind);
      poison.tick();
      assertFalse(poison.active);
      // Over 32 ticks poison takes 80 HP: 1000 → 920.
      assertEquals(920, unit.hp);
      unit.hp = 5;
      poison = new BuffEffect(4);
      poison.start(unit, true);
      tick(poison, 5);
      // At 5 HP the unit reaches 0 within 5 ticks and goes no lower, as Unit.damage clamps.
      assertEquals(0, unit.hp);
      unit.hp = 5;
      unit.flags = 1 << 4;
      tick(poison, 10);
      // With flag bit 4 set, ten more ticks leave HP at 5.
      assertEquals(5, unit.hp);
   }

   @Test
   public void regenerationByEquipment() {
      Unit unit = spawnUnit();
      Item armour = new Item();
      armour.hpBonus = 30;
      armour.mpBonus = 20;
      unit.equipment[2] = armour;
      unit.stats[7] = 100;
      unit.stats[8] = 30;
      unit.hp = 50;
      BuffEffect hp = new BuffEffect(0);
      hp.start(unit, false);
      // Max HP is 100 + 30 = 130; every 50 ticks add 30: 50 → 80 → 110, then capped at 130.
      tick(hp, 50);
      assertEquals(80, unit.hp);
      tick(hp, 50);
      assertEquals(110, unit.hp);
      tick(hp, 50);
      assertEquals(130, unit.hp);
      BuffEffect mp = new BuffEffect(1);
      mp.start(unit, false);
      // Max MP is 30 + 20 = 50; MP starts at 0, reaches 40 after 51 ticks, then is capped at 50.
      tick(mp, 51);
      assertEquals(40, unit.mp);
      tick(mp, 50);
      assertEquals(50, unit.mp);
   }

   @Test
   public void gemsRaiseStats() {
      Item weapon = new Item();
      assertTrue(weapon.tryEquip(gem(9)));
      assertTrue(weapon.tryEquip(gem(13)));
      assertTrue(weapon.tryEquip(gem(3)));
      // Three gems fit and a fourth is refused; the type 3 gem ends up in slot 2.
      assertFalse(weapon.tryEquip(gem(12)));
      assertEquals(3, weapon.equipSlots[2]);
      assertEquals(10, weapon.attackBonus);
      weapon.dodgeBonus = 10;
      weapon.extraData = new byte[0];
      // The copy counts as equipped, refuses a further gem and keeps the dodge bonus of 10.
      Item held = weapon.copy();
      assertFalse(held.tryEquip(gem(18)));
      assertTrue(held.equipped);
      assertEquals(10, held.dodgeBonus);
      Unit unit = new Unit();
      unit.stats[6] = 100;
      unit.stats[1] = 5;
      unit.equipment[0] = weapon;
      // getStat adds the weapon's gem bonuses: attack 100 + 10, defense 5 + 10, HP 0 + 20.
      assertEquals(110, unit.getStat(6));
      assertEquals(15, unit.getStat(1));
      assertEquals(20, unit.getStat(7));
   }

   static Item gem(int type) {
      Item gem = new Item();
      gem.type = (byte)type;
      return gem;
   }

   @Test
   public void skillDamageCostAndLevel() {
      Unit caster = new Unit();
      caster.stats[0] = 90;
      caster.stats[6] = 60;
      caster.stats[8] = 40;
      caster.equipment[0] = gem(0);
      caster.equipment[0].attackBonus = 40;
      Skill skill = new Skill();
      skill.kind = 3;
      skill.level = 2;
      // Total attack is 60 + 40 = 100 and stats[0] is 90; kind 3 at level 2 gives 105, kind 0
      // gives 30.
      assertEquals(105, skill.calcDamage(caster));
      skill.kind = 0;
      assertEquals(30, skill.calcDamage(caster));
      skill.baseCost = 50;
      // A base cost of 50 becomes 45 at difficulty 10 and stops at 1 at difficulty 300.
      assertEquals(50, skill.getCost());
      GameCanvas.difficulty = 10;
      assertEquals(45, skill.getCost());
      GameCanvas.difficulty = 300;
      assertEquals(1, skill.getCost());
      GameCanvas.difficulty = 0;
      skill.level = 5;
      // Level 5 rises to 6, and a further levelUp at 6 is refused.
      assertTrue(skill.levelUp());
      assertFalse(skill.levelUp());
      assertEquals(6, skill.level);
   }

   @Test
   public void spritesLoadAdvanceAndDraw() {
      Unit unit = spawnUnit();
      assertTrue(GameCanvas.iconImages[0] != null);
      assertEquals(1, unit.tileIds.length);
      int[] holding = new int[4];
      boolean finished = false;
      // After six advances the looping state is back at step 0, while the non-looping one holds
      // step 1 with piece 1 and reports finished.
      for(int i = 0; i < 6; ++i) {
         unit.spriteData.advance(unit.animState, true);
         finished = unit.spriteData.advance(holding, false);
      }
      assertEquals(0, unit.animState[2]);
      assertEquals(1, holding[2]);
      assertEquals(1, holding[0]);
      assertTrue(finished);
      Image image = blackImage();
      unit.spriteData.draw(image.getGraphics(), unit, 100, 100, 0, false, false);
      // Set 20 draws white left of the anchor and yellow right of it with black between; flipping
      // swaps the two sides.
      assertEquals(0xFFFFFF, pixel(image, 91, 79));
      assertEquals(0xFFFF00, pixel(image, 107, 79));
      assertEquals(0, pixel(image, 100, 79));
      image = blackImage();
      unit.spriteData.draw(image.getGraphics(), unit, 100, 100, 0, true, false);
      assertEquals(0xFFFF00, pixel(image, 91, 79));
      assertEquals(0xFFFFFF, pixel(image, 107, 79));
   }

   @Test
   public void outlineRoundRectStaysHollow() {
      GameCanvas.loadAnimation(12);
      Unit frame = new Unit();
      frame.spawn((short)0, (byte)12, 0, 0);
      Image image = blackImage();
      frame.spriteData.draw(image.getGraphics(), frame, 0, 0, 0, false, false);
      // The frame of set 12 has its border colour on the top edge and black inside.
      assertEquals(0xC0A060, pixel(image, 120, 0));
      assertEquals(0, pixel(image, 120, 60));
   }

   @Test
   public void widgetsStackAndTakeFocus() {
      Widget first = new Widget(canvas, "", 0, 0, 10, 10);
      // A 10×10 panel still gets a 240 wide, 120 high slot.
      assertEquals(240, first.getSlotWidth());
      assertEquals(120, first.getSlotHeight());
      canvas.addWidget(first);
      assertFalse(canvas.focused);
      Widget second = new Widget(canvas, "", 0, 0, 10, 10);
      canvas.addWidget(second);
      assertFalse(first.visible);
      second.close();
      // Closing the top panel shows the one below it again, and the canvas stays without focus.
      assertTrue(first.visible);
      assertFalse(canvas.focused);
      canvas.keyPressed(53);
      assertEquals(53, GameCanvas.keyState);
      first.close();
      assertEquals(0, canvas.widgetCount);
      // Closing the last panel gives focus back to the canvas and clears the stored key.
      assertTrue(canvas.focused);
      assertEquals(0, GameCanvas.keyState);
   }
}
