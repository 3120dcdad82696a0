import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs the suite's MainMIDlet in MicroEmulator without a window, as the phone
 * loads it (its own class loader, which serves the packs), and reaches its classes by reflection.
 * One phone per JVM: surefire forks a JVM for each test class.
 */
public class Phone {
  static MIDlet midlet;

  /** Phone key codes as MicroEmulator's default device sends them. */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static synchronized void start() {
    // Synchronized with this check, so a second call never boots a second phone.
    if (midlet != null) {
      return;
    }
    Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad",
        "src/main/jad/game.jad", "MainMIDlet"});
    midlet = MIDletBridge.getCurrentMIDlet();
    // A counter above 0 means the game loop has run at least once; allows 5 s.
    waitFor(() -> game() != null && (Integer) get("GameScreen", "counter") > 0, 5000);
  }

  static Class<?> cls(String name) {
    try {
      // The midlet's loader gives the classes the running game uses; the same name from another
      // loader would be a separate class with its own statics.
      return Class.forName(name, true, midlet.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  static Object game() {
    return get("MainMIDlet", "game");
  }

  static Field field(Class<?> c, String name) throws NoSuchFieldException {
    // getDeclaredField sees only one class's own fields, so this walks up; a subclass field
    // shadows one of the same name above it.
    for (; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** A static field of a class named by a String, or a field of an object. */
  static Object get(Object owner, String name) {
    try {
      // A String owner is always taken as a class name, so fields of a String object cannot be
      // read this way.
      return owner instanceof String ? field(cls((String) owner), name).get(null)
          : field(owner.getClass(), name).get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object owner, String name, Object value) {
    try {
      if (owner instanceof String) {
        field(cls((String) owner), name).set(null, value);
      } else {
        field(owner.getClass(), name).set(owner, value);
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Calls the method of that name and argument count, static (owner a class name) or not. */
  static Object call(Object owner, String name, Object... args) {
    Class<?> c = owner instanceof String ? cls((String) owner) : owner.getClass();
    Object target = owner instanceof String ? null : owner;
    for (; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        // Argument types are not compared: of two overloads with the same count, whichever
        // getDeclaredMethods lists first is called.
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          try {
            return m.invoke(target, args);
          } catch (ReflectiveOperationException e) {
            // Unwraps the invocation wrapper so the game's own exception is reported.
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
          }
        }
      }
    }
    throw new AssertionError("no method " + name);
  }

  /** A new object of a game class, by the constructor with that many arguments. */
  static Object make(String name, Object... args) {
    // Only public constructors; one whose parameter types do not fit throws
    // IllegalArgumentException and the next is tried.
    for (java.lang.reflect.Constructor<?> c : cls(name).getConstructors()) {
      if (c.getParameterCount() == args.length) {
        try {
          return c.newInstance(args);
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        } catch (IllegalArgumentException e) {
          // another constructor of that many arguments
        }
      }
    }
    throw new AssertionError("no constructor of " + name);
  }

  static int state() {
    return (Integer) get("GameScreen", "screenState");
  }

  /** Presses and releases a key on the game's canvas. */
  static void key(int code) {
    // Calls the handlers on the test thread, not through the emulator's event queue.
    call(game(), "keyPressed", code);
    call(game(), "keyReleased", code);
  }

  static int ticks() {
    return (Integer) get("GameScreen", "counter");
  }

  /** Lets the game's loop run n ticks. */
  static void waitTicks(int n) {
    int end = ticks() + n;
    // Allows 200 ms a tick plus 2 s.
    waitFor(() -> ticks() >= end, n * 200L + 2000);
  }

  static void waitFor(java.util.function.BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      // The condition is checked before the clock, so one that holds at the deadline still passes;
      // polls every 20 ms.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
