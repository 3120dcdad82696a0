import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** DoudizhuAi's rules, on the phone's own classes. A card is bit rank * 4 + suit (rank 0 is 3). */
public class DdzRulesTest {
  /**
   * The jokers sit above the 13 ranks of four suits, at bits 52 and 53.
   */
  static final long SMALL_JOKER = 1L << 52, BIG_JOKER = 1L << 53;
  Object ai;

  @BeforeClass
  public static void boot() {
    Phone.start();
  }

  @Before
  public void newGame() throws Exception {
    ai = Phone.cls("DoudizhuAi").getConstructor().newInstance();
  }

  /** n cards of one rank. */
  static long of(int rank, int n) {
    // For example, of(2, 3) is 0b111 << 8: three suits of rank 2, the 5s.
    return ((1L << n) - 1) << (rank * 4);
  }

  /**
   * length ranks in a row starting at from, n cards each; run(0, 5, 1) is a straight from 3 to 7.
   */
  static long run(int from, int length, int n) {
    long mask = 0;
    for (int r = from; r < from + length; r++) {
      mask |= of(r, n);
    }
    return mask;
  }

  /** Whether seat 0's play beats the play of seat 1 (0 when both others passed). */
  boolean beats(long own, long other) {
    // This writes straight into the AI's array, so each call replaces the state of the last one.
    long[] played = (long[]) Phone.get(ai, "lastPlayed");
    played[0] = own;
    played[1] = other;
    // Seat 2 is cleared, so seat 1's play is the one to beat.
    played[2] = 0;
    return (Boolean) Phone.call(ai, "canBeatLastPlayed");
  }

  int multiplier() {
    return ((Number) Phone.get(ai, "bombMultiplier")).intValue();
  }

  @Test
  public void aPlayBeatsOnlyTheSameShapeAtAHigherRank() {
    assertTrue(beats(of(2, 1), of(1, 1)));
    assertFalse(beats(of(1, 1), of(2, 1)));
    assertFalse(beats(of(1, 1), of(1, 1)));
    assertTrue(beats(of(5, 2), of(4, 2)));
    assertFalse(beats(of(5, 2), of(4, 1)));
    assertTrue(beats(of(6, 3) | of(0, 1), of(5, 3) | of(9, 1)));
    assertTrue(beats(run(1, 5, 1), run(0, 5, 1)));
    // A straight must match the length: 6 cards don't beat 5.
    assertFalse(beats(run(1, 6, 1), run(0, 5, 1)));
    assertTrue(beats(run(3, 3, 2), run(2, 3, 2)));
    // Plain plays leave the stake at 1.
    assertEquals(1, multiplier());
  }

  @Test
  public void bombsAndTheRocketBeatOrdinaryPlaysAndDoubleTheStake() {
    assertTrue(beats(of(0, 4), of(12, 2)));
    // A bomb on a pair doubles the stake from 1 to 2.
    assertEquals(2, multiplier());
    assertTrue(beats(of(5, 4), of(4, 4)));
    assertFalse(beats(of(4, 4), of(5, 4)));
    assertTrue(beats(SMALL_JOKER | BIG_JOKER, of(12, 4)));
    assertFalse(beats(of(12, 4), SMALL_JOKER | BIG_JOKER));
    assertEquals(4, multiplier());
    // a bomb led after both others passed doubles it too
    assertTrue(beats(of(7, 4), 0));
    assertEquals(8, multiplier());
  }

  @Test
  public void aLeadMustBeAShapeAndAPassIsOnlyAllowedWhileSomeoneElsePlayed() {
    // A trio with a pair and a lone big joker are shapes. Two unrelated singles and a 4-card run
    // are not.
    assertTrue(beats(of(3, 3) | of(7, 2), 0));
    assertTrue(beats(BIG_JOKER, 0));
    assertFalse(beats(of(3, 1) | of(5, 1), 0));
    assertFalse(beats(run(0, 4, 1), 0));
    // After the calls above, seats 1 and 2 both hold 0, so both others count as passed.
    assertTrue((Boolean) Phone.call(ai, "isOthersPassed"));
    ((long[]) Phone.get(ai, "lastPlayed"))[2] = of(1, 1);
    assertFalse((Boolean) Phone.call(ai, "isOthersPassed"));
  }

  @Test
  public void theAiReachesTheLowestCardAndTheBigJoker() {
    long[] hands = (long[]) Phone.get(ai, "hands");
    long[] played = (long[]) Phone.get(ai, "lastPlayed");
    // seat 0 is down to one card, so seat 2 leads its highest single: here the lowest card
    hands[0] = of(5, 1);
    hands[1] = of(6, 2);
    hands[2] = 1L;
    Phone.call(ai, "playTurn", (byte) 2);
    assertEquals(1L, played[2]);
    assertEquals(0L, hands[2]);
    // the small joker led as a single: seat 1 answers it with the big joker
    hands[1] |= BIG_JOKER;
    played[0] = SMALL_JOKER;
    // Seat 2 is cleared, so seat 0's small joker is the play to answer.
    played[2] = 0;
    Phone.call(ai, "playTurn", (byte) 1);
    assertEquals(BIG_JOKER, played[1]);
  }

  @Test
  public void aDealMasksHighHalfIsItsOwnRandomBits() {
    // the low half's sign must not fill the high half
    for (int i = 0; i < 64; i++) {
      // A sign-extended negative low int would make the high half -1.
      assertNotEquals(-1, (int) ((Long) Phone.call(ai, "drawRandomMask") >> 32));
    }
  }

  @Test
  public void theLandlordWinsOrLosesTwiceTheBidAndEachFarmerTheBid() {
    byte[] bids = (byte[]) Phone.get(ai, "bids");
    bids[0] = 1;
    bids[1] = 2;
    bids[2] = 0;
    // The highest bid, seat 1's 2, makes seat 1 the landlord.
    Phone.call(ai, "findLeader");
    assertEquals(1, ((Number) Phone.get(ai, "leader")).intValue());
    Phone.call(ai, "scoreRound", (byte) 1);
    // With bid 2 the landlord gets 2 * 2 = 4 and each farmer -2, so from 10 each the scores are 8,
    // 14, 8.
    assertArrayEquals(new int[] {-2, 4, -2}, (int[]) Phone.get(ai, "scoreDelta"));
    assertArrayEquals(new int[] {8, 14, 8}, (int[]) Phone.get("DoudizhuAi", "scores"));
    Phone.call(ai, "scoreRound", (byte) 2);
    assertArrayEquals(new int[] {2, -4, 2}, (int[]) Phone.get(ai, "scoreDelta"));
    assertArrayEquals(new int[] {10, 10, 10}, (int[]) Phone.get("DoudizhuAi", "scores"));
    assertEquals(0, Phone.get("DoudizhuAi", "totalScore"));
    // nobody bid: no landlord, and the round scores nothing
    bids[0] = 0;
    bids[1] = 0;
    // leader is reset by hand; with no bid above 0, findLeader leaves it at -1.
    Phone.set(ai, "leader", (byte) -1);
    Phone.call(ai, "findLeader");
    assertEquals(-1, ((Number) Phone.get(ai, "leader")).intValue());
    Phone.call(ai, "scoreRound", (byte) 0);
    assertArrayEquals(new int[] {10, 10, 10}, (int[]) Phone.get("DoudizhuAi", "scores"));
  }
}
