/**
 * 存放斗地主的主要的引擎
 */
public class DoudizhuAi {

    /**
     * Card sets for seats 0, 1 and 2 as 54-bit masks. Bit 4 * g + s is card s of rank group g for
     * groups 0 to 12 (bits 0-51); bit 52 is the small joker and bit 53 the big joker. The finders
     * treat a higher group as a stronger card.
     */
    public long[] hands;
    /**
     * The most recent play of each seat, in the same bit layout. A value of 0 means the seat
     * passed or has not played since the last lead, and playTurn uses this to decide between
     * leading and answering.
     */
    public long[] lastPlayed;
    /**
     * Cards not yet dealt. dealHands fills all 54 bits, dealCards removes 51 of them, and
     * updateAfterPlay gives the three that remain to the leader.
     */
    public long deck;
    /**
     * Seat 0's cards, one byte each with the highest bit first, stored as (group + 1) << 3 | suit
     * bits. A byte with bit 7 set is negative, and decodeHand and hasNegativeCard read it as a
     * marked card.
     */
    public byte[] encodedHand;
    /**
     * Copy of encodedHand that rebuildOrder takes before it clears encodedHand.
     */
    public byte[] previousHand;
    /**
     * Permutation of the indices 0 to 19, built by rebuildOrder.
     */
    public byte[] cardOrder;
    /**
     * Bid of each seat. findLeader picks the highest, and scoreRound scales every payment by the
     * leader's bid.
     */
    public byte[] bids;
    /**
     * Change each seat received in the last scoreRound call; the three entries always sum to zero.
     */
    public int[] scoreDelta;
    /**
     * Seat that won the bidding, or -1 after reset until findLeader sets it. scoreRound does
     * nothing while it is -1, and updateAfterPlay uses it as an index.
     */
    public byte leader;
    /**
     * Shared by all instances; every constructor call sets all three back to 10.
     */
    public static int[] scores;
    /**
     * Accumulates timeLimit * scoreDelta[0] over rounds; each constructor call sets it back to 0.
     */
    public static int totalScore;
    /**
     * Number of cards in each seat's last play, always set together with lastPlayed.
     */
    public byte[] lastCounts;
    /**
     * Cards still held per seat. It is 17 after reset and 20 for the leader after updateAfterPlay,
     * and playTurn lowers it by the size of each play.
     */
    public byte[] remainingCards;
    /**
     * Seat where findLeader starts its scan; reset advances it by one, modulo 3.
     */
    public byte turn;
    /**
     * Set to 1 by reset. findBomb and findRocket double it whenever they find a bomb or the joker
     * pair, and canBeatLastPlayed doubles it when seat 0 plays one.
     */
    public byte bombMultiplier;
    /**
     * Incremented once per dealHands call.
     */
    public static int roundCount;
    public static int gameCount;
    public static int seatIndex;
    /**
     * Selects dealing in dealHands. Values 0, 1 and 3 deal, and 1 and 3 also take 2 from
     * scores[0]; any other value deals nothing.
     */
    public static int mode;
    /**
     * scoreRound multiplies every payment by level + 1.
     */
    public static int level;
    public static int bonusMode;
    int[] cardValues = {1, 2, 3, 4};
    static int lockCounter = 0;
    public byte spareFlag = 0;
    /**
     * Counts seat 1's lowest-card lead in playTurn; while it is nonzero that lead is not repeated
     * before the next reset.
     */
    public int singleCount;
    /**
     * Incremented in playTurn for seat 2; while it is nonzero, seat 2's lowest-card lead is
     * skipped until reset.
     */
    public int pairCount;
    /**
     * playTurn sets this to 1 before every move, so applyPattern answers singles through
     * findPlainSingle instead of findLowestCard.
     */
    public byte singleFlag = 0;
    /**
     * Number of low rank groups that findPlainSingle searches for lone cards: 10 by default, 13
     * when playTurn widens the search to every group.
     */
    public byte singleGroups = 10;
    /**
     * Plays the same role as singleFlag for pairs: 1 routes answers through findPlainPair instead
     * of findPair.
     */
    public byte pairFlag = 0;
    /**
     * Number of rank groups that findPlainPair searches for exact pairs: 10 by default, 13 when
     * the search is widened.
     */
    public byte pairGroups = 10;
    /**
     * Per-card marks indexed by bit. clearCardState sets every entry to -1, and removeMarkedCards
     * deletes from deck each card marked 1.
     */
    byte[] cardState = new byte[54];
    public static final int SLOT_0 = 48;
    public static final int SLOT_1 = 49;
    public static final int SLOT_2 = 50;
    public static final int SLOT_3 = 51;
    public static final int SLOT_SMALL_JOKER = 52;
    public static final int SLOT_BIG_JOKER = 53;
    /**
     * Seat 0's card count, refreshed at the start of every playTurn.
     */
    public byte playerCardCount;
    /**
     * Per-round weight for totalScore. scoreRound computes it from elapsed game ticks and never
     * lets it fall below 1.
     */
    int timeLimit = 0;

    /**
     * Sizes the arrays, resets the shared scores and runs reset. turn is set to 2 afterwards, so
     * the first reset after construction moves it to 0.
     */
    public DoudizhuAi() {
        hands = new long[3];
        lastPlayed = new long[3];
        encodedHand = new byte[20];
        previousHand = new byte[20];
        cardOrder = new byte[20];
        bids = new byte[3];
        scoreDelta = new int[3];
        lastCounts = new byte[3];
        remainingCards = new byte[3];
        scores = new int[3];
        scores[0] = scores[1] = scores[2] = 10;
        totalScore = 0;
        reset();
        turn = 2;
    }

    /**
     * Prepares a new deal: clears every mask and encoded array and restores the 17-card counts.
     * Hands must be empty here because dealCards only ORs cards in.
     */
    public void reset() {
        leader = -1;
        lastCounts[0] = lastCounts[1] = lastCounts[2] = 0;
        remainingCards[0] = remainingCards[1] = remainingCards[2] = 17;
        turn++;
        turn %= 3;
        bombMultiplier = 1;
        singleCount = 0;
        pairCount = 0;
        clearHands();
        clearLastPlayed();
        clearEncoded();
        clearPreviousAndOrder();
        drawRandomMask();
    }

    public void clearHands() {
        for (byte idx = 0; idx < 3; idx++) {
            hands[idx] = 0L;
        }
    }

    public void clearLastPlayed() {
        for (byte idx = 0; idx < 3; idx++) {
            lastPlayed[idx] = 0L;
        }
    }

    public void clearCardState() {
        for (int idx = 0; idx < 54; idx++) {
            cardState[idx] = -1;
        }
    }

    /**
     * Removes from deck every card whose cardState entry is 1; entries of -1 or any other value
     * leave the card in place.
     */
    public void removeMarkedCards() {
        for (int idx = 0; idx < 54; idx++) {
            if (cardState[idx] == 1) {
                deck &= ~(1L << idx);
            }
        }
    }

    /**
     * Starts a round. It refills deck with bits 0 through 53 and, for modes 0, 1 and 3, deals 17
     * cards to each seat. It then prints seats 1 and 2 as rows of 0/1 values, four bits per row,
     * so each row is one rank group.
     */
    public void dealHands() {
        roundCount++;
        deck = 0x3fffffffffffffL;
        if (mode == 0) {
            dealCards();
        }
        if (mode == 1) {
            scores[0] -= 2;
            dealCards();
        }

        if (mode == 3) {
            scores[0] -= 2;
            dealCards();
        }
        System.out.println("电脑1的牌型:_________" + hands[1]);
        for (int idx = 0; idx < 54; idx++) {
            System.out.print((hands[1] >> idx & 1) + ",");
            if ((idx + 1) % 4 == 0) {
                System.out.println(" ");
            }
        }
        System.out.println("电脑2的牌型:________" + hands[2]);
        for (int idx = 0; idx < 54; idx++) {
            System.out.print((hands[2] >> idx & 1) + ",");
            if ((idx + 1) % 4 == 0) {
                System.out.println(" ");
            }
        }

    }

    /**
     * Deals 51 cards round-robin to seats 0, 1 and 2. Each random 64-bit mask is scanned from bit
     * 0 up, and a card is dealt when its bit is set in both the mask and deck. When a scan ends, a
     * new mask is drawn. After 17 full rounds the break ends the scan and the while condition ends
     * the loop, leaving 3 cards in deck.
     */
    public void dealCards() {
        int handIndex = 0;
        int round = 0;
        while (round < 17) {
            long mask = drawRandomMask();
            for (int bit = 0; bit < 54; bit++) {
                if (((mask >> bit) & 1) > 0 && ((deck >> bit) & 1) > 0) {
                    deck &= ~(1L << bit);
                    hands[handIndex] |= (1L << bit);
                    handIndex++;
                    if (handIndex == 3) {
                        handIndex = 0;
                        round++;
                        if (round > 16) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes seat 0's cards into encodedHand from the highest bit down, so index 0 holds the
     * strongest card. A normal card stores bit & 3 in the low bits and group + 1 from bit 3 up;
     * bit 13 (group 3, suit 1) becomes 4 << 3 | 1 = 33. The jokers' values have low three bits 4
     * and 5, which is what decodeHand tests. Seat 0 must hold at most 20 cards, the size of the
     * array.
     */
    public void encodeHand() {
        clearEncoded();
        int pos = 0;
        for (int bit = 54; bit >= 0; bit--) {
            if (((hands[0] >> bit) & 1) > 0) {
                if (bit == SLOT_SMALL_JOKER) {
                    encodedHand[pos] |= 116;
                    pos++;
                } else if (bit == SLOT_BIG_JOKER) {
                    encodedHand[pos] |= 125;
                    pos++;
                } else {
                    encodedHand[pos] |= bit & 0x03;
                    encodedHand[pos] |= (bit / 4 + 1) << 3;
                    pos++;
                }
            }
        }
    }

    /**
     * Rebuilds lastPlayed[0] from the negative entries of encodedHand, which setHighBit has
     * marked. The bit is (field - 1) * 4 + suit, where field is value >> 3 & 15. A marked 33 has
     * field 4 and suit 1, which gives bit 13. Low bits 4 and 5 map to bits 52 and 53.
     */
    public void decodeHand() {
        lastPlayed[0] = 0L;
        for (int idx = 0; idx < 20; idx++) {
            if (encodedHand[idx] < 0) {
                if ((encodedHand[idx] & 7) == 4) {
                    lastPlayed[0] |= 0x10000000000000L;
                } else if ((encodedHand[idx] & 7) == 5) {
                    lastPlayed[0] |= 0x20000000000000L;
                } else {
                    lastPlayed[0] |= (1L << (((encodedHand[idx] >> 3 & 0x0f) - 1) * 4) + (encodedHand[idx] & 0x03));
                }
            }
        }
    }

    /**
     * Makes one move for computer seat 1 or 2. If the two seats before it have nothing in
     * lastPlayed, it leads: it either plays its lowest card or picks a combination through
     * playFallback. Otherwise it answers one of the earlier plays through applyPattern, which
     * either fills lastPlayed[player] or sets it to 0 as a pass. In both cases
     * remainingCards[player] then drops by the size of the play.
     */
    public void playTurn(byte player) {
        singleFlag = 1;
        singleGroups = 10;
        pairFlag = 1;
        pairGroups = 10;
        // Later branches test seat 0's card count for 1 or 2 to switch seat 2 to high-card plays.
        playerCardCount = countCards(hands[0]);
        if (lastPlayed[(player + 2) % 3] == 0L && lastPlayed[(player + 1) % 3] == 0L) {
            //AI先出牌
            clearLastPlayed();
            if (player == 1) {
                // Seat 1 leads its lowest card once per round when seat 2 is down to one card and
                // seat 0 is the leader.
                if (countCards(hands[2]) == 1 && singleCount == 0 && leader == 0) {
                    singleCount++;
                    playSingle(player);
                } else {
                    playFallback(player);
                }

            }
            if (player == 2) {
                byte count = countCards(hands[1]);
                byte count1 = countCards(lastCounts[0]);
                // Seat 2 leads its lowest card when seat 1 has one card left, seat 0 has more than
                // one, pairCount is 0 and seat 0 is the leader.
                if (count == 1 && playerCardCount != 1 && pairCount == 0 && leader == 0) {
                    playSingle(player);
                    if (count1 == 1) {
                        pairCount++;
                    }
                } else {
                    playFallback(player);
                }
            }
        } else {
            // By default this seat answers the seat before it. The branches below choose which
            // play to beat and raise singleGroups and pairGroups to 13, which widens the low-group
            // scan in findPlainSingle and findPlainPair to every rank.
            long mask = lastPlayed[(player + 2) % 3];
            // For seat 1, a play by seat 0 takes priority. Seat 2's play gets the full-width
            // search only when seat 1 or seat 2 is the leader.
            if (player == 1) {
                if (lastPlayed[0] != 0L) {
                    singleGroups = 13;
                    pairGroups = 13;
                    mask = lastPlayed[0];
                } else if (lastPlayed[2] != 0L) {
                    if (leader != 2 && leader != 1) {
                        mask = lastPlayed[2];
                    } else {
                        singleGroups = 13;
                        pairGroups = 13;
                        mask = lastPlayed[2];
                    }

                }
            }
            // For seat 2, seat 1's play gets the full-width search only when seat 1 or seat 2 is
            // the leader; otherwise the narrow default applies. If seat 1 passed, seat 0's play is
            // answered with the full width.
            if (player == 2) {
                if (lastPlayed[1] != 0L) {
                    if (leader == 1 || leader == 2) {
                        singleGroups = 13;
                        pairGroups = 13;
                        mask = lastPlayed[1];
                    }
                } else if (lastPlayed[0] != 0L) {
                    singleGroups = 13;
                    pairGroups = 13;
                    mask = lastPlayed[0];
                }
            }
            // getPatternType returns -1 for a shape it does not recognise. -1 & 0x0f is 15, which
            // falls to the default case, so the seat passes.
            applyPattern(player, getPatternType(mask));
        }
        // No hand uses bits above 53, so counting bits 0-53 gives the number of cards played.
        for (byte bit = 0; bit < 54; bit++) {
            if (((lastPlayed[player] >> bit) & 1) > 0) {
                remainingCards[player]--;
            }
        }

    }


    /**
     * Decodes a pattern from getPatternType (type in bits 0-3, group + 1 in bits 4-7, run length
     * in bits 8-11) and asks the matching finder for a higher play. It passes the group field + 2
     * as start, so each finder's threshold group, start - 3, equals the opponent's group. For a
     * pair in group 5 (pattern 0x62), start is 8 and the threshold is 3L << 20, which only a pair
     * from group 6 up can exceed.
     */
    private void applyPattern(byte player, int pattern) {
        long found = 0L;
        switch (pattern & 0x0f) {
            case 1:
                // Seat 2 plays its highest card over a single when seat 0 has one card left.
                if (playerCardCount == 1 && player == 2) {
                    found = findHighestCard(player, ((pattern >> 4) & 0x0f) + 2);
                } else {
                    if (singleFlag == 1) {
                        found = findPlainSingle(player, ((pattern >> 4) & 0x0f) + 2, singleGroups);
                    } else {
                        found = findLowestCard(player, ((pattern >> 4) & 0x0f) + 2);
                    }
                }
                break;
            case 2:
                if (pairFlag == 1) {
                    found = findPlainPair(player, ((pattern >> 4) & 0x0f) + 2, pairGroups);
                } else {
                    found = findPair(player, ((pattern >> 4) & 0x0f) + 2);
                }
                break;
            case 3:
                found = findTriple(player, ((pattern >> 4) & 0x0f) + 2);
                break;
            case 4:
                found = findTripleWithSingle(player, ((pattern >> 4) & 0x0f) + 2);
                break;
            case 5:
                found = findTripleWithPair(player, ((pattern >> 4) & 0x0f) + 2);
                break;
            case 6:
                found = findTripleRun(player, ((pattern >> 4) & 0x0f) + 2, pattern >> 8 & 0x0f);
                break;
            case 7:
                found = findPairRun(player, ((pattern >> 4) & 0x0f) + 2, pattern >> 8 & 0x0f);
                break;
            case 8:
                found = findTripleSequence(player, ((pattern >> 4) & 0x0f) + 2, pattern >> 8 & 0x0f);
                break;
            case 9:
                found = findPlaneWithSingles(player, 3, 2);
                break;
            case 10:
                found = findPlaneWithPairs(player, 3, 2);
                break;
            case 11:
                found = findBombWithSingles(player, ((pattern >> 4) & 0x0f) + 2);
                break;
            case 12:
                found = findBombWithPair(player, ((pattern >> 4) & 0x0f) + 2);
                break;
            case 13:
                found = findBomb(player, ((pattern >> 4) & 0x0f) + 2);
                break;
            case 14:
                found = findRocket(player);
                break;
            default:
                break;
        }
        // A result of -1 is a pass. The default case leaves found at 0, which ends as an empty
        // play below. Every finder returns bits taken from this seat's hand, so the subtraction
        // removes exactly those cards.
        if (found == -1L) {
            lastCounts[player] = 0;
            lastPlayed[player] = 0L;
            return;
        }
        byte count = 0;
        for (byte bit = 0; bit < 54; bit++) {
            if (((found >> bit) & 1) > 0) {
                count++;
            }
        }
        lastCounts[player] = count;
        lastPlayed[player] = found;
        hands[player] -= found;
    }


    /**
     * Leads the first combination that findPattern finds, trying types 12 down to 1 with no
     * threshold. Bombs with attachments and planes therefore come first, a single comes last, and
     * types 13 and 14 are never led here. For seat 2, alt 1 (seat 0 has one card left) makes the
     * single the highest card, and alt 2 (seat 0 has two) makes the pair step play the lowest
     * single. Type 1 fails only on an empty hand, so the seat must hold a card when this is
     * called.
     */
    private void playFallback(byte player) {
        long found = 0L;
        int alt = 0;
        for (int bit = 11; bit >= 0; bit--) {
            if (player == 2 && playerCardCount == 1) {
                alt = 1;
            }
            if (player == 2 && playerCardCount == 2) {
                alt = 2;
            }

            found = findPattern(player, bit + 1, alt);
            if (found != -1L) {
                break;
            }
        }
        hands[player] -= found;
        lastPlayed[player] = found;
        byte count = 0;
        for (int bit = 0; bit < 54; bit++) {
            if (((found >> bit) & 1) > 0) {
                count++;
            }
        }
        lastCounts[player] = count;
    }

    /**
     * Leads the seat's lowest card, scanning from bit 0 upward.
     */
    private void playSingle(byte player) {
        long single = findPattern(player, 1, 0);
        hands[player] -= single;
        lastPlayed[player] = single;
        byte count = 0;
        for (int bit = 0; bit < 54; bit++) {
            if (((single >> bit) & 1) > 0) {
                count++;
            }
        }
        lastCounts[player] = count;
    }

    /**
     * Maps a type number to its finder with start 2, which sets no threshold, so each finder
     * returns its lowest match. Runs use fixed lengths: five singles, three pairs or two triples.
     */
    private long findPattern(byte player, int pattern, int alt) {
        long found = 0L;
        switch (pattern) {
            case 1:
                if (alt == 1) {
                    found = findHighestCard(player, 2);
                } else {
                    found = findLowestCard(player, 2);
                }
                break;
            case 2:
                if (alt == 2) {
                    found = findLowestCard(player, 2);
                } else {
                    found = findPair(player, 2);
                }
                break;
            case 3:
                found = findTriple(player, 2);
                break;
            case 4:
                found = findTripleWithSingle(player, 2);
                break;
            case 5:
                found = findTripleWithPair(player, 2);
                break;
            case 6:
                found = findTripleRun(player, 2, 5);
                break;
            case 7:
                found = findPairRun(player, 2, 3);
                break;
            case 8:
                found = findTripleSequence(player, 2, 2);
                break;
            case 9:
                found = findPlaneWithSingles(player, 2, 2);
                break;
            case 10:
                found = findPlaneWithPairs(player, 2, 2);
                break;
            case 11:
                found = findBombWithSingles(player, 2);
                break;
            case 12:
                found = findBombWithPair(player, 2);
                break;
            case 13:
                found = findBomb(player, 2);
                break;
            case 14:
                found = findRocket(player);
                break;
            default:
                break;
        }
        return found;
    }

    /**
     * Returns the lowest card at or above rank group count - 2, or -1 when none is held. Both
     * jokers share group 13, so the search never starts above the big joker's bit 53.
     */
    private long findLowestCard(byte player, int count) {
        // A single in group 0 arrives as start 3, so the scan begins at bit 4, the first card of
        // group 1.
        for (int bit = Math.min((count - 2) * 4, 53); bit < 54; bit++) {
            if (((hands[player] >> bit) & 1) > 0) {
                return 1L << bit;
            }
        }
        return -1L;
    }

    /**
     * Answers a single without breaking up a group. found collects the cards that are alone in
     * their group among the first length groups (10 covers bits 0-39, 13 covers bits 0-51), and
     * the lowest of them at or above bit (start - 2) * 4 is returned. Only the widened search
     * (length 13) then falls back to any card at that threshold, including pair cards and jokers.
     */
    private long findPlainSingle(byte player, int start, byte length) {
        long found = 0L;
        for (byte idx = 0; idx < length; idx++) {
            byte value = (byte) ((hands[player] >> (idx * 4)) & 15L);
            if (value == 1 || value == 2 || value == 4 || value == 8) {
                // A nibble that holds one card equals that card's own bit, so shifting it back
                // copies exactly that card.
                found += (value + 0L) << idx * 4;
            }
        }
        for (int bit = (start - 2) * 4; bit < 54; bit++) {
            if (((found >> bit) & 1) > 0) {
                return 1L << bit;
            }
        }
        if (length == 13) {
            for (int bit = Math.min((start - 2) * 4, 53); bit < 54; bit++) {
                if (((hands[player] >> bit) & 1) > 0) {
                    return 1L << bit;
                }
            }
        }
        return -1L;
    }

    /**
     * Scans down from bit 54 and returns the highest card at or above rank group count - 2 (at
     * most bit 53, as in findLowestCard).
     */
    private long findHighestCard(byte player, int count) {
        for (int bit = 54; bit >= Math.min((count - 2) * 4, 53); bit--) {
            if (((hands[player] >> bit) & 1) > 0) {
                return 1L << bit;
            }
        }
        return -1L;
    }

    /**
     * Returns the two lowest-bit cards of the lowest group above group start - 3 that holds at
     * least two cards. After normalizeNibbles, the window 0b11 from findLowestMask matches groups
     * with two to four cards. A window that is too low is subtracted and the rest renormalised: a
     * three-card group (7) becomes 4 and then 1, so it drops out. The inner scan stops below bit
     * 52, so the two jokers are never returned as a pair.
     */
    private long findPair(byte player, int start) {
        long normalized = normalizeNibbles(hands[player]);
        long found = 0L;
        if (start > 2) {
            found = 3L << ((start - 3) * 4);
        }

        for (long lowest = findLowestMask(2, 1, normalized); lowest > -1L; lowest = findLowestMask(2, 1, normalized)) {
            if (lowest > found) {
                for (int bit = 0; bit < 52; ) {
                    if (((lowest >> bit) & 1) > 0) {
                        int count = 0;
                        long pair = 0L;
                        for (int nibble = bit; nibble < bit + 4; nibble++) {
                            if (((hands[player] >> nibble) & 1) > 0) {
                                count++;
                                pair |= 1L << nibble;
                                if (count == 2) {
                                    if (bit == 52) {
                                        bombMultiplier *= 2;
                                    }
                                    return pair;
                                }
                            }
                        }
                        break;
                    }
                    bit += 4;
                }
            }
            normalized = normalizeNibbles(normalized - lowest);
        }
        return -1L;
    }

    /**
     * Works like findPair. With length 10 it only considers groups 0-9 that hold exactly two
     * cards, so triples and bombs are not split. With length 13 it searches the whole hand, as
     * findPair does.
     */
    private long findPlainPair(byte player, int start, byte length) {
        long found = 0L;
        for (byte idx = 0; idx < length; idx++) {
            byte value = (byte) ((hands[player] >> (idx * 4)) & 15L);
            if (value == 3 || value == 5 || value == 6 || value == 9 || value == 10 || value == 12) {
                found += (value + 0L) << idx * 4;
            }
        }
        long source;
        if (length == 13) {
            source = hands[player];
        } else {
            source = found;
        }
        long normalized = normalizeNibbles(source);
        long minimum = 0L;
        if (start > 2) {
            minimum = 3L << ((start - 3) * 4);
        }
        for (long lowest = findLowestMask(2, 1, normalized); lowest > -1L; lowest = findLowestMask(2, 1, normalized)) {
            if (lowest > minimum) {
                for (int bit = 0; bit < 52; ) {
                    if (((lowest >> bit) & 1) > 0) {
                        int count = 0;
                        long plane = 0L;
                        for (int nibble = bit; nibble < bit + 4; nibble++) {
                            if (((source >> nibble) & 1) > 0) {
                                count++;
                                plane |= 1L << nibble;
                                if (count == 2) {
                                    if (bit == 52) {
                                        bombMultiplier *= 2;
                                    }
                                    return plane;
                                }
                            }
                        }
                        break;
                    }
                    bit += 4;
                }
            }
            normalized = normalizeNibbles(normalized - lowest);
        }
        return -1L;
    }

    /**
     * Uses findPair's search with the three-card window 7. It returns the three lowest-bit cards
     * of the lowest group above group start - 3 that holds at least three, so a four-card group
     * can be split.
     */
    private long findTriple(byte player, int start) {
        long normalized = normalizeNibbles(hands[player]);
        long found = 0L;
        if (start > 2) {
            found = 7L << ((start - 3) * 4);
        }
        for (long lowest = findLowestMask(3, 1, normalized); lowest > -1L; lowest = findLowestMask(3, 1, normalized)) {
            if (lowest > found) {
                for (int bit = 0; bit < 52; ) {
                    if (((lowest >> bit) & 1) > 0) {
                        byte count = 0;
                        long triple = 0L;
                        for (int nibble = bit; nibble < bit + 4; nibble++) {
                            if (((hands[player] >> nibble) & 1) > 0) {
                                count++;
                                triple |= 1L << nibble;
                                if (count == 3) {
                                    return triple;
                                }
                            }
                        }
                        break;
                    }
                    bit += 4;
                }
            }
            normalized = normalizeNibbles(normalized - lowest);
        }
        return -1L;
    }

    /**
     * Adds the lowest remaining card to findTriple's result. That card can come from a pair, be a
     * joker, or be the fourth card of the triple's own group. It returns -1 when the hand holds
     * nothing beyond the triple.
     */
    private long findTripleWithSingle(byte player, int start) {
        long triple = findTriple(player, start);
        if (triple == -1L) {
            return -1L;
        }
        long rest = hands[player] - triple;
        for (int bit = 0; bit < 54; bit++) {
            if (((rest >> bit) & 1) > 0) {
                return triple | (1L << bit);
            }
        }
        return -1L;
    }

    /**
     * Adds the two lowest-bit cards of the lowest remaining group that still holds two or more.
     * findLowestMask also tests the window at bits 52-53, so the pair can be the two jokers.
     */
    private long findTripleWithPair(byte player, int start) {
        long triple = findTriple(player, start);
        if (triple == -1L) {
            return -1L;
        }
        long rest = hands[player] - triple;
        long lowest = findLowestMask(2, 1, normalizeNibbles(rest));
        if (triple != -1L) {
            for (int nibble = 0; nibble < 54; nibble += 4) {
                if (((lowest >> nibble) & 1) > 0) {
                    byte count = 0;
                    for (int bit = nibble; bit < nibble + 4; bit++) {
                        if (((rest >> bit) & 1) > 0) {
                            count++;
                            triple |= 1L << bit;
                            if (count == 2) {
                                return triple;
                            }
                        }
                    }
                }
            }
        }
        return -1L;
    }

    /**
     * Finds length consecutive groups that each hold a card, starting above group start - 3, and
     * returns the lowest-bit card of each group. findLowestMask allows only 13 - length starting
     * groups, so no run reaches group 12 or the jokers; for length 5 the highest run covers groups
     * 7-11. When a window is too low, its lowest group is cleared from normalized, so the next
     * search starts one group higher.
     */
    private long findTripleRun(byte player, int start, int length) {
        long normalized = normalizeNibbles(hands[player]);
        long found = 0L;
        if (start > 2) {
            for (int i = 0; i < length; i++) {
                found |= (1L << ((start - 3 + i) * 4));
            }
        }
        for (long lowest = findLowestMask(1, length, normalized); lowest > -1L; lowest = findLowestMask(1, length, normalized)) {
            if (lowest > found) {
                byte count = 0;
                long run = 0L;
                for (int nibble = 0; nibble < 48; nibble += 4) {
                    if (((lowest >> nibble) & 1) > 0) {
                        for (int bit = nibble; bit < nibble + 4; bit++) {
                            if (((hands[player] >> bit) & 1) > 0) {
                                run |= 1L << bit;
                                break;
                            }
                        }
                        count++;
                        if (count == length) {
                            return run;
                        }
                    }
                }
            }
            for (int bit = 0; bit < 54; bit++) {
                if (((lowest >> bit) & 1) > 0) {
                    normalized &= ~(15L << bit);
                    break;
                }
            }
            normalized = normalizeNibbles(normalized);
        }
        return -1L;
    }

    /**
     * Uses the same scheme with two cards per group, returning the two lowest-bit cards of each.
     * For three pairs, windows start at groups 0-9.
     */
    private long findPairRun(byte player, int start, int length) {
        long normalized = normalizeNibbles(hands[player]);
        long found = 0L;
        if (start > 2) {
            for (int i = 0; i < length; i++) {
                found |= (3L << ((start - 3 + i) * 4));
            }
        }
        for (long lowest = findLowestMask(2, length, normalized); lowest > -1L; lowest = findLowestMask(2, length, normalized)) {
            if (lowest > found) {
                byte count = 0;
                long run = 0L;
                for (int nibble = 0; nibble < 48; nibble += 4) {
                    if (((lowest >> nibble) & 1) > 0) {
                        byte inner = 0;
                        for (int bit = nibble; bit < nibble + 4; bit++) {
                            if (((hands[player] >> bit) & 1) > 0) {
                                inner++;
                                run |= 1L << bit;
                                if (inner == 2) break;
                            }
                        }
                        count++;
                        if (count == length) {
                            return run;
                        }
                    }
                }
            }
            for (int bit = 0; bit < 54; bit++) {
                if (((lowest >> bit) & 1) > 0) {
                    normalized &= ~(15L << bit);
                    break;
                }
            }
            normalized = normalizeNibbles(normalized);
        }
        return -1L;
    }

    /**
     * Uses the same scheme with three cards per group. For two triples, windows start at groups
     * 0-10, so the highest sequence covers groups 10-11.
     */
    private long findTripleSequence(byte player, int start, int length) {
        long normalized = normalizeNibbles(hands[player]);
        long found = 0L;
        if (start > 2) {
            for (int i = 0; i < length; i++) {
                found |= (7L << ((start - 3 + i) * 4));
            }
        }
        for (long lowest = findLowestMask(3, length, normalized); lowest > -1L; lowest = findLowestMask(3, length, normalized)) {
            if (lowest > found) {
                byte count = 0;
                long run = 0L;
                for (int nibble = 0; nibble < 48; nibble += 4) {
                    if (((lowest >> nibble) & 1) > 0) {
                        byte inner = 0;
                        for (int bit = nibble; bit < nibble + 4; bit++) {
                            if (((hands[player] >> bit) & 1) > 0) {
                                inner++;
                                run |= 1L << bit;
                                if (inner == 3) break;
                            }
                        }
                        count++;
                        if (count == length) {
                            return run;
                        }
                    }
                }
            }
            for (int bit = 0; bit < 54; bit++) {
                if (((lowest >> bit) & 1) > 0) {
                    normalized &= ~(15L << bit);
                    break;
                }
            }
            normalized = normalizeNibbles(normalized);
        }
        return -1L;
    }

    /**
     * Takes findTripleSequence's lowest sequence of count triples and adds the two lowest groups
     * that hold exactly one remaining card. Only groups 0-12 are scanned, so a joker is never
     * attached.
     */
    private long findPlaneWithSingles(byte player, int start, int count) {
        long triple = findTripleSequence(player, start, count);
        if (triple == -1L) {
            return -1L;
        }
        long rest = hands[player] - triple;
        byte singles = 0;

        for (byte idx = 0; idx < 13; idx++) {
            byte value = (byte) ((rest >> (idx * 4)) & 15L);
            if (value == 1 || value == 2 || value == 4 || value == 8) {
                singles++;
                triple += (value + 0L) << idx * 4;
                if (singles == 2) {
                    return triple;
                }
            }
        }

        return -1L;
    }

    /**
     * Adds to the triple sequence the lowest group among the remaining cards that holds exactly
     * two, and returns as soon as it finds one.
     */
    private long findPlaneWithPairs(byte player, int start, int count) {
        long triple = findTripleSequence(player, start, count);
        if (triple == -1L) {
            return -1L;
        }
        long rest = hands[player] - triple;
        int pairs = 0;

        for (byte idx = 0; idx < 13; idx++) {
            byte value = (byte) ((rest >> (idx * 4)) & 15L);
            if (value == 3 || value == 5 || value == 6 || value == 9 || value == 10 || value == 12) {
                pairs++;
                triple += (value + 0L) << idx * 4;

                return triple;
            }
        }

        return -1L;
    }

    /**
     * Adds to findBomb's four cards the two lowest-bit cards of the lowest remaining group that
     * holds at least two; this can be the joker pair.
     */
    private long findBombWithSingles(byte player, int start) {
        long bomb = findBomb(player, start);
        if (bomb == -1L) {
            return -1L;
        }
        long rest = hands[player] - bomb;
        long lowest = findLowestMask(2, 1, normalizeNibbles(rest));
        if (bomb != -1L) {
            for (int nibble = 0; nibble < 54; nibble += 4) {
                if (((lowest >> nibble) & 1) > 0) {
                    byte count = 0;
                    for (int bit = nibble; bit < nibble + 4; bit++) {
                        if (((rest >> bit) & 1) > 0) {
                            count++;
                            bomb |= 1L << bit;
                            if (count == 2) {
                                return bomb;
                            }
                        }
                    }
                }
            }
        }
        return -1L;
    }

    /**
     * Adds to findBomb's four cards the cards of the two lowest groups that hold exactly one
     * remaining card. Groups with two or more are skipped, and jokers are never attached.
     */
    private long findBombWithPair(byte player, int start) {
        long bomb = findBomb(player, start);
        if (bomb == -1L) {
            return -1L;
        }
        long rest = hands[player] - bomb;
        byte pairs = 0;
        for (byte idx = 0; idx < 13; idx++) {
            byte value = (byte) ((rest >> (idx * 4)) & 15L);
            if (value == 1 || value == 2 || value == 4 || value == 8) {
                pairs++;
                bomb += (value + 0L) << idx * 4;
                if (pairs == 2) {
                    return bomb;
                }
            }
        }
        return -1L;
    }

    /**
     * Returns all four cards of the lowest group above group start - 3 that holds four.
     * bombMultiplier is doubled as soon as a bomb is found, even when a caller such as
     * findBombWithPair then finds no attachment and returns -1.
     */
    private long findBomb(byte player, int start) {
        long normalized = normalizeNibbles(hands[player]);
        long found = 0L;
        if (start > 2) {
            found = 15L << ((start - 3) * 4);
        }
        for (long lowest = findLowestMask(4, 1, normalized); lowest > -1L; lowest = findLowestMask(4, 1, normalized)) {
            if (lowest > found) {
                for (int nibble = 0; nibble < 54; nibble += 4) {
                    if (((lowest >> nibble) & 1) > 0) {
                        long bomb = 0L | (15L << nibble);
                        bombMultiplier *= 2;
                        return bomb;
                    }
                }
            }
            normalized = normalizeNibbles(normalized - lowest);
        }
        return -1L;
    }

    /**
     * Returns both jokers, bits 52 and 53, whenever the hand holds them, with no threshold check,
     * and doubles bombMultiplier.
     */
    private long findRocket(byte player) {
        if (((hands[player] >> 52) & 3) == 3) {
            bombMultiplier *= 2;
            return 0x0030000000000000L;
        }
        return -1L;
    }

    /**
     * Moves the non-zero bytes of encodedHand toward the front within the first remainingCards[0]
     * slots; each empty slot takes the next non-zero entry after it. With [a, 0, 0, b] and four
     * cards, slot 1 takes b. Slot 2 then finds only zeros up to the last slot and returns, leaving
     * [a, b, 0, 0].
     */
    public void compactHand() {
        for (int idx = 0; idx < remainingCards[0]; idx++) {
            if (encodedHand[idx] == 0) {
                for (int next = idx + 1; next < remainingCards[0]; next++) {
                    if (encodedHand[next] != 0) {
                        encodedHand[idx] = encodedHand[next];
                        encodedHand[next] = 0;
                        break;
                    }
                    if (next == remainingCards[0] - 1) {
                        return;
                    }
                }
            }
        }
    }


    public boolean isOthersPassed() {//判断对手是否都提前pass
        if (lastPlayed[2] == 0L && lastPlayed[1] == 0L) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether seat 0's play in lastPlayed[0] is legal. When both computer plays are empty,
     * any recognised shape is a legal lead. Otherwise the play is compared with seat 2's play, or
     * with seat 1's if seat 2 passed. The joker pair beats everything and a bomb beats any
     * non-bomb; other shapes need the same type, the same length field and a higher group field.
     */
    public boolean canBeatLastPlayed() {
        if (lastPlayed[2] == 0L && lastPlayed[1] == 0L) {
            int type = getPatternType(lastPlayed[0]);
            if (type > 0) {
                if ((type & 15) == 14 || (type & 15) == 13) {
                    bombMultiplier *= 2;
                }
                return true;
            }
            return false;
        }
        long other = lastPlayed[2];
        if (other == 0L) {
            other = lastPlayed[1];
        }
        long otherType = getPatternType(other);
        long ownType = getPatternType(lastPlayed[0]);
        byte ownCount = countCards(normalizeNibbles(lastPlayed[0]));
        byte otherCount = countCards(normalizeNibbles(other));
        int otherGroupSize = 0;
        int ownGroupSize = 0;
        // For plays of under seven cards whose first group holds four cards, only those groups are
        // compared, so a higher bomb beats a lower one; a win here leaves bombMultiplier
        // unchanged.
        if (ownCount < 7 && otherCount < 7) {
            int otherGroup = 0;
            int ownGroup = 0;

            for (int bit = 0; bit < 54; bit++) {
                if (((other >> bit) & 1) > 0) {
                    if (otherGroupSize == 0) {
                        otherGroup = bit / 4;
                    }
                    if (bit / 4 == otherGroup) {
                        otherGroupSize++;
                    }
                }
                if (((lastPlayed[0] >> bit) & 1) > 0) {
                    if (ownGroupSize == 0) {
                        ownGroup = bit / 4;
                    }
                    if (bit / 4 == ownGroup) {
                        ownGroupSize++;
                    }
                }
            }
            if (otherGroupSize == 4 && ownGroupSize == 4 && ownGroup > otherGroup) {
                return true;
            }
        }
        if ((ownType & 15L) == 14L) {
            System.out.println("双王的炸弹");
            bombMultiplier *= 2;
            return true;
        } else if ((otherType & 15L) == 14L) {
            return false;
        } else if ((ownType & 15L) == 13L) {
            if ((otherType & 15L) < 13L) {
                bombMultiplier *= 2;
                System.out.println("炸弹");
                return true;
            }
            if ((((ownType & 15L) >> 4) & 15L) > (((otherType & 15L) >> 4) & 15L)) {
                bombMultiplier *= 2;
                return true;
            }
            return false;
        } else {
            // A five-card straight from group 2 encodes as 0x536, so it can only be beaten by type
            // 6 with length 5 and a group field above 3.
            return (otherType & 15L) == (ownType & 15L)
                    && ((ownType >> 8) & 15L) == ((otherType >> 8) & 15L)
                    && ((ownType >> 4) & 15L) > ((otherType >> 4) & 15L);
        }
    }

    /**
     * Classifies a card set into the pattern int used throughout: type in bits 0-3, group + 1 of
     * the deciding cards in bits 4-7 (14 and 15 for the jokers), run length in bits 8-11, or -1
     * when nothing fits. Sets of up to four cards are decided directly. Larger sets try the
     * candidate types listed for their size, and the first checker that fits wins. The joker pair
     * returns plain 14 with no group field.
     */
    private int getPatternType(long encoded) {
        long normalized = normalizeNibbles(encoded);
        byte count = countCards(normalized);
        byte[] candidates = new byte[8];
        for (byte idx = 0; idx < 8; idx++) {
            candidates[idx] = 0;
        }
        switch (count) {
            case 0:
                return -1;
            case 1:
                return encodePattern(normalized, 1);
            case 2:
                if (((normalized >> 52) & 3L) == 3L) {
                    return 14;
                }
                long lowest = findLowestMask(2, 1, normalized);
                if (lowest == -1L) {
                    return -1;
                }
                return encodePattern(lowest, 2);
            case 3:
                lowest = findLowestMask(3, 1, normalized);
                if (lowest == -1L) {
                    return -1;
                }
                return encodePattern(lowest, 3);
            // Four cards need a group of at least three: a full group makes a bomb (type 13),
            // otherwise the set is a triple with a single (type 4).
            case 4:
                lowest = findLowestMask(3, 1, normalized);
                if (lowest == -1L) {
                    return -1;
                }
                long second = findLowestMask(4, 1, normalized);
                if (second == -1L) {
                    System.out.println("3带1");
                    return encodePattern(lowest, 4);
                }
                System.out.println("4个炸弹");
                return encodePattern(second, 13);
            // Candidate numbers only select checkers in getPatternValue, and the type a checker
            // returns can differ: candidate 13 returns type 12 and candidate 14 returns type 10.
            case 5:
                candidates[0] = 5;
                candidates[1] = 6;
                break;
            case 6:
                candidates[0] = 6;
                candidates[1] = 7;
                candidates[2] = 8;
                candidates[3] = 11;
                candidates[4] = 13;
                break;
            case 7:
                candidates[0] = 6;
                candidates[1] = 9;
                break;
            case 8:
                candidates[0] = 6;
                candidates[1] = 7;
                candidates[2] = 10;
                candidates[3] = 12;
                candidates[4] = 9;
                candidates[5] = 14;
                break;
            case 9:
                candidates[0] = 6;
                candidates[1] = 8;
                break;
            case 10:
                candidates[0] = 6;
                candidates[1] = 7;
                candidates[2] = 9;
                break;
            case 11:
                candidates[0] = 6;
                candidates[1] = 10;
                break;
            case 12:
                candidates[0] = 6;
                candidates[1] = 7;
                candidates[2] = 8;
                break;
            case 13:
                candidates[0] = 9;
                break;
            case 14:
                candidates[0] = 7;
                candidates[1] = 10;
                break;
            case 15:
                candidates[0] = 8;
                break;
            case 16:
                candidates[0] = 7;
                candidates[1] = 9;
                break;
            case 17:
                candidates[0] = 10;
                break;
            case 18:
                candidates[0] = 7;
                candidates[1] = 8;
                break;
            case 19:
                candidates[0] = 9;
                break;
            case 20:
                candidates[0] = 7;
                candidates[1] = 10;
                break;
            default:
                break;
        }

        for (byte idx = 0; idx < 8 && candidates[idx] != 0; idx++) {//找出符合的牌型
            // The order of a size's candidates settles overlaps, because a set that fits two
            // shapes is reported as the first one tried.
            int value = getPatternValue(normalized, candidates[idx]);
            if (value != -1) {
                return value;
            }
        }
        return -1;
    }

    /**
     * Runs the checker for a candidate type, printing a message when it fits. Each checker reads
     * only its argument, so calling it twice gives the same value. Any type outside 5-14 returns
     * 1.
     */
    private int getPatternValue(long pattern, int type) {
        switch (type) {
            case 5:
                if (findTripleWithPairExact(pattern) > 0) {
                    System.out.println("你出的是3代2");
                }
                return findTripleWithPairExact(pattern);
            case 6:
                if (findLongTripleRun(pattern) > 0) {
                    System.out.println("你出的是5张或以上的顺子");
                }
                return findLongTripleRun(pattern);
            case 7:
                if (findPairRunExact(pattern) > 0) {
                    System.out.println("你出的是3个2连对");
                }
                return findPairRunExact(pattern);
            case 8:
                if (findTripleRunExact(pattern) > 0) {
                    System.out.println("你出的是2个3拖相同的");
                }
                return findTripleRunExact(pattern);
            case 9:
                if (findTwoTriplesWithSingle(pattern) > 0) {
                    System.out.println("开放9999999");
                }
                return findTwoTriplesWithSingle(pattern);
            case 10:
                if (findTripleRunWithSingles(pattern) > 0) {
                    System.out.println("开放10101010101010");
                }
                return findTripleRunWithSingles(pattern);
            case 11:
                if (findBombWithPairExact(pattern) > 0) {
                    System.out.println("4个炸弹带1对");
                }
                return findBombWithPairExact(pattern);
            case 12:
                if (findBombWithTwoExact(pattern) > 0) {
                    System.out.println("开放121212121212121");
                }
                return findBombWithTwoExact(pattern);
            case 13:
                if (findBombWithTwoSingles(pattern) > 0) {
                    System.out.println("4个炸弹带2个单牌");
                }
                return findBombWithTwoSingles(pattern);
            case 14:
                return findTwoTriplesWithPair(pattern);
            default:
                return 1;
        }
    }

    /**
     * Accepts four cards of one group plus leftovers that share no group. If findLowestMask(2, 1)
     * finds no group of two, the joker pair included, every leftover card stands alone. The result
     * is type 12 with the bomb's group.
     */
    private int findBombWithTwoSingles(long mask) {
        long unusedFirst = 0L;
        long lowest = findLowestMask(4, 1, mask);
        if (lowest == -1L) {
            return -1;
        }
        long normalized = normalizeNibbles(mask - lowest);
        long unusedSecond = 0L;
        if (findLowestMask(2, 1, normalized) == -1L) {
            return encodePattern(lowest, 12);
        }
        return -1;
    }

    /**
     * Accepts exactly a triple plus a pair: once the lowest three-card window is removed, the
     * renormalised rest must equal one two-card window. The result is type 5 with the triple's
     * group.
     */
    private int findTripleWithPairExact(long mask) {
        long unusedFirst = 0L;
        long lowest = findLowestMask(3, 1, mask);
        if (lowest == -1L) {
            return -1;
        }
        long normalized = normalizeNibbles(mask - lowest);
        long unusedSecond = 0L;
        long pair = findLowestMask(2, 1, normalized);
        if (pair == -1L) {
            return -1;
        }
        if (normalized - pair == 0L) {
            return encodePattern(lowest, 5);
        }
        return -1;
    }

    /**
     * Accepts a straight of 5 to 12 single cards that uses the whole set. Lengths are tried
     * longest first, and the first length that fits anywhere must use every card. Seven cards in
     * groups 3-9 fail at lengths 12 down to 8 and fit at 7, giving 0x746. Windows stop at group
     * 11, so a set that reaches group 12 never fits.
     */
    private int findLongTripleRun(long mask) {
        for (int len = 12; len >= 5; len--) {
            long lowest = findLowestMask(1, len, mask);
            if (lowest != -1L) {
                if (mask - lowest == 0L) {
                    return encodePattern(lowest, 6) | (len << 8);
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Applies the same test to 3 to 10 consecutive pairs. The mask must already be normalised so
     * that each pair sits in the low two bits of its nibble.
     */
    private int findPairRunExact(long mask) {
        for (int len = 10; len >= 3; len--) {
            long lowest = findLowestMask(2, len, mask);
            if (lowest != -1L) {
                if (mask - lowest == 0L) {
                    return encodePattern(lowest, 7) | (len << 8);
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Applies the same test to 2 to 6 consecutive triples with nothing else.
     */
    private int findTripleRunExact(long mask) {
        for (int len = 6; len >= 2; len--) {
            long lowest = findLowestMask(3, len, mask);
            if (lowest != -1L) {
                if (mask - lowest == 0L) {
                    return encodePattern(lowest, 8) | (len << 8);
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Accepts two three-card groups plus leftovers that share no group, reported as type 9 with
     * the higher triple's group. The second search subtracts the first window without
     * renormalising. A four-card group is then left with only its top bit, so the second triple
     * always comes from another group.
     */
    private int findTwoTriplesWithSingle(long mask) {
        long unusedFirst = 0L;
        long first = findLowestMask(3, 1, mask);
        if (first == -1L) {
            return -1;
        }
        long second = findLowestMask(3, 1, mask - first);
        if (second == -1L) {
            return -1;
        }
        long normalized = normalizeNibbles(mask - first - second);
        long unusedThird = 0L;
        if (findLowestMask(2, 1, normalized) == -1L) {
            return encodePattern(second, 9);
        }
        return -1;
    }

    /**
     * Accepts two three-card groups as long as the leftovers include at least one group of two.
     * The result is type 10 with the higher triple's group.
     */
    private int findTwoTriplesWithPair(long mask) {
        long unusedFirst = 0L;
        long first = findLowestMask(3, 1, mask);
        if (first == -1L) {
            return -1;
        }
        long second = findLowestMask(3, 1, mask - first);
        if (second == -1L) {
            return -1;
        }
        long normalized = normalizeNibbles(mask - first - second);
        long unusedThird = 0L;
        if (findLowestMask(2, 1, normalized) != -1L) {
            return encodePattern(second, 10);
        }
        return -1;
    }

    /**
     * Accepts len consecutive triples followed by exactly len groups of two. The longest triple
     * run present decides len. Each pass removes the previous window, renormalises and looks for
     * the next pair, so a four-card leftover group can serve as two pairs. The last pair must be
     * all that remains; two triples with two pairs give type 10 plus 2 << 8.
     */
    private int findTripleRunWithSingles(long mask) {
        for (int len = 6; len >= 1; len--) {
            long lowest = findLowestMask(3, len, mask);
            if (lowest != -1L) {
                if (mask - lowest != 0L) {
                    long rest = lowest;
                    for (int i = len; i >= 1; i--) {
                        mask = normalizeNibbles(mask - rest);
                        rest = findLowestMask(2, 1, mask);
                        if (rest == -1L) {
                            return -1;
                        }
                    }
                    if (mask - rest == 0L) {
                        return encodePattern(lowest, 10) | (len << 8);
                    }
                    return -1;
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Accepts four cards of one group plus exactly one group of two, as type 11.
     */
    private int findBombWithPairExact(long mask) {
        long unusedFirst = 0L;
        long first = findLowestMask(4, 1, mask);
        if (first == -1L) {
            return -1;
        }
        long normalized = normalizeNibbles(mask - first);
        long unusedSecond = 0L;
        long pair = findLowestMask(2, 1, normalized);
        if (pair == -1L) {
            return -1;
        }
        if (normalized - pair == 0L) {
            return encodePattern(first, 11);
        }
        return -1;
    }

    /**
     * Accepts four cards of one group plus exactly two groups of two, found one after the other as
     * in findTripleRunWithSingles; the result is type 12.
     */
    private int findBombWithTwoExact(long mask) {
        long unusedFirst = 0L;
        long first = findLowestMask(4, 1, mask);
        if (first != -1L) {
            if (mask - first != 0L) {
                long rest = first;
                for (byte idx = 0; idx < 2; idx++) {
                    mask = normalizeNibbles(mask - rest);
                    rest = findLowestMask(2, 1, mask);
                    if (rest == -1L) {
                        return -1;
                    }
                }
                if (mask - rest == 0L) {
                    return encodePattern(first, 12);
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Builds the pattern int from the lowest card in mask, with group + 1 in bits 4-7 and the type
     * in bits 0-3, so a pair in group 0 becomes 0x12. A lone small joker gets field 14 and the big
     * joker 15, which ranks them above every group. An empty mask gives -1.
     */
    private int encodePattern(long mask, int alt) {
        for (byte idx = 0; idx < 52; idx++) {
            if (((mask >> idx) & 1L) > 0) {
                return ((idx / 4 + 1) << 4) | alt;
            }
        }
        if (((mask >> 52) & 1L) > 0) {
            return 0xe0 | alt;
        }
        if (((mask >> 53) & 1L) > 0) {
            return 0xf0 | alt;
        }
        return -1;
    }

    /**
     * Returns the lowest window of count consecutive groups whose low length bits are all set in
     * mask, or -1. On a normalised mask this means each group holds at least length cards. A
     * single group slides over 14 positions, so it can sit on bits 52-53 and match one joker
     * (length 1) or both (length 2). A run of count groups has 13 - count starting groups, so for
     * length 2 and count 3 (window 0x333) the last start is group 9.
     */
    private long findLowestMask(int length, int count, long mask) {
        long window = 0L;
        byte pattern = 0;
        for (byte idx = 0; idx < length; idx++) {
            pattern = (byte) (((byte) (pattern << 1)) | 1);
        }
        for (byte idx = 0; idx < count; idx++) {
            window = (window << 4) | pattern;
        }
        int limit = 14;
        if (count != 1) {
            limit = 13 - count;
        }
        for (byte idx = 0; idx < limit; idx++) {
            if ((window & mask) == window) {
                return window;
            }
            window <<= 4;
        }
        return -1L;
    }

    /**
     * Counts the set bits 0 to 53 and ignores any bit above them.
     */
    public byte countCards(long mask) {
        byte count = 0;
        for (byte bit = 0; bit < 54; bit++) {
            if (((mask >> bit) & 1L) > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces each of the 13 group nibbles with its card count packed into the low bits (1, 3, 7
     * or 15), so findLowestMask windows can test counts; bits 52 and up stay as they are. The
     * number of set bits per group does not change: 0b1010 becomes 0b0011.
     */
    private long normalizeNibbles(long mask) {
        for (byte idx = 0; idx < 13; idx++) {
            long replacement = 0L;
            switch ((byte) ((mask >> (idx * 4)) & 15L)) {
                case 1:
                case 2:
                case 4:
                case 8:
                    replacement = 1L;
                    break;
                case 3:
                case 5:
                case 6:
                case 9:
                case 10:
                case 12:
                    replacement = 3L;
                    break;
                case 7:
                case 11:
                case 13:
                case 14:
                    replacement |= 7L;
                    break;
                case 15:
                    replacement |= 15L;
                    break;
                default:
                    break;
            }
            mask = (mask & ~(15L << (idx * 4))) | (replacement << (idx * 4));
        }
        return mask;
    }

    /**
     * Clears bit 7, so the byte is non-negative again and no longer counts as marked.
     */
    public byte clearHighBit(byte card) {
        return (byte) (card & ~0x80);
    }

    /**
     * Sets bit 7, which makes the byte negative, the test that decodeHand and hasNegativeCard use.
     */
    public byte setHighBit(byte card) {
        return (byte) (card | 0x80);
    }

    /**
     * Moves encodedHand into previousHand and clears encodedHand. cardOrder then gets 0-19: first
     * the indices whose bit is set in a random int, in ascending order, then the rest. Each index
     * is in exactly one of the two groups, so all 20 slots are filled. With random low bits 0101
     * the order begins 0, 2, and the second group begins 1, 3.
     */
    public void rebuildOrder() {
        for (byte idx = 0; idx < 20; idx++) {
            previousHand[idx] = encodedHand[idx];
            encodedHand[idx] = 0;
        }
        int mask = DdzCanvas.nextRandomInt();
        int pos = 0;
        for (byte idx = 0; idx < 20; idx++) {
            if (((mask >> idx) & 1) > 0) {
                cardOrder[pos] = idx;
                pos++;
            }
        }
        int inverse = ~mask;
        for (byte idx = 0; idx < 20; idx++) {
            if (((inverse >> idx) & 1) > 0) {
                cardOrder[pos] = idx;
                pos++;
            }
        }
    }

    private void clearEncoded() {
        for (int idx = 0; idx < 20; idx++) {
            encodedHand[idx] = 0;
        }
    }

    private void clearPreviousAndOrder() {
        for (int idx = 0; idx < 20; idx++) {
            previousHand[idx] = 0;
            cardOrder[idx] = 0;
        }
    }

    /**
     * Gives the three undealt cards in deck to the leader, bringing that seat to 20. Adding works
     * as a union because dealCards leaves no deck bit in any hand. leader must already be set,
     * since -1 is not a valid index. For seat 0, encodedHand is rebuilt to include the new cards.
     */
    public void updateAfterPlay() {
        hands[leader] += deck;
        if (leader == 0) {
            clearEncoded();
            encodeHand();
            remainingCards[0] = 20;
        } else {
            remainingCards[leader] = 20;
        }
    }

    /**
     * Returns true when any of the 20 entries has been marked by setHighBit.
     */
    public boolean hasNegativeCard() {
        for (int idx = 19; idx >= 0; idx--) {
            if (encodedHand[idx] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins two DdzCanvas.nextRandomInt values into 64 bits. The & 0xFFFFFFFFL stops the second
     * value's sign from filling the high half.
     */
    private long drawRandomMask() {
        return (long) DdzCanvas.nextRandomInt() << 32 | (DdzCanvas.nextRandomInt() & 0xFFFFFFFFL);
    }

    /**
     * Returns the low three bits, where encodeHand stores bit & 3 for normal cards and 4 or 5 for
     * the jokers.
     */
    public int getRank(byte card) {
        return card & 7;
    }

    /**
     * Returns the field from bit 3 up, which encodeHand fills with group + 1, or with 14 and 15
     * for the jokers.
     */
    public int getSuit(byte card) {
        return card >> 3 & 15;
    }

    /**
     * Scans the bids starting at seat turn and keeps the first strictly highest, so ties go to the
     * seat asked earlier. With turn 1 and bids {3, 2, 3} the order is seats 1, 2, 0, and seat 2
     * wins. If every bid is 0, leader keeps its current value.
     */
    public void findLeader() {//chooseLandlord
        byte best = 0;
        for (byte idx = 0; idx < 3; idx++) {
            if (best < bids[(turn + idx) % 3]) {
                best = bids[(turn + idx) % 3];
                leader = (byte) ((turn + idx) % 3);
            }
        }
    }

    /**
     * Sets the bids of seats 1 and 2 only; seat 0's entry is left untouched.
     */
    public void randomizeBids() {
        for (byte idx = 1; idx < 3; idx++) {
            bids[idx] = (byte) DdzCanvas.randomInRange(1, 3);
        }
    }

    /**
     * Settles a round won by seat player. The unit is bids[leader] * (level + 1). When the leader
     * wins, it gains two units and each other seat loses one; otherwise the signs are reversed. A
     * bid of 3 at level 1 gives a unit of 6, so the changes are +12, -6 and -6. Seat 0's change is
     * then added to totalScore, weighted by timeLimit.
     */
    public void scoreRound(byte player) {
        if (leader == -1) {
            return;
        }
        if (leader == 0) {
            // timeLimit is the GameScreen counter elapsed since the player's spawnCount, divided
            // by 300 when seat 0 leads and wins and by 600 otherwise. Integer division can give 0,
            // which is why it is raised to at least 1 below.
            timeLimit = (GameScreen.getCounter() - GameScreen.player.spawnCount) / 50 / 6;
            if (player != 0) {
                timeLimit = (GameScreen.getCounter() - GameScreen.player.spawnCount) / 100 / 6;
            }
        } else {
            if (leader != 0) {
                timeLimit = (GameScreen.getCounter() - GameScreen.player.spawnCount) / 100 / 6;
            }
        }
        if (timeLimit <= 0) {
            timeLimit = 1;
        }
        if (player == leader) {

            for (byte idx = 0; idx < 3; idx++) {
                if (idx == leader) {
                    scores[idx] += 2 * bids[leader] * (level + 1);
                    scoreDelta[idx] = 2 * bids[leader] * (level + 1);
                } else {
                    scores[idx] -= bids[leader] * (level + 1);
                    scoreDelta[idx] = 0 - bids[leader] * (level + 1);
                }
            }

        } else {
            for (byte idx = 0; idx < 3; idx++) {
                if (idx == leader) {
                    scores[idx] -= 2 * bids[leader] * (level + 1);
                    scoreDelta[idx] = 0 - 2 * bids[leader] * (level + 1);
                } else {
                    scores[idx] += bids[leader] * (level + 1);
                    scoreDelta[idx] = bids[leader] * (level + 1);
                }
            }
        }
        totalScore += timeLimit * scoreDelta[0];
    }

}
