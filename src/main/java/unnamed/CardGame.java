/*
 * Runs a two-player card game as a state machine with two entry points. notifyIndex acts on the
 * current state: it shuffles or deals, tells each player through onFrame which animation to play,
 * moves to a waiting state, and then passes the index to every player's onEvent. setData takes a
 * move, compares the two top cards in the chosen category, moves the cards, fills trickResult and
 * picks the next state. Version 1 plays through states 1, 2, 3 and 5. Version 2 plays rounds 20 to
 * 70, each answered in 21 to 71, with 12 between rounds, 13 for a redeal and 11 at the end.
 */
package unnamed;

/**
 * Turn-based card state machine. The hands, the deck and the pile are byte lists ended by 127,
 * so every list needs one spare slot.
 */
public class CardGame extends TrackPack {
  /**
   * Player who gets the dealer animation; setData passes the role on after a non-draw trick the
   * dealer lost, and each version 2 round resets it to leader.
   */
  private int dealer = 0;
  private int leader = 0;
  /**
   * Round start state to return to once a trick is settled; set to 12 or 11 when a round or the
   * game ends.
   */
  private int pendingState = 0;
  /**
   * Set when a round is chosen or a redeal happens; the next round start state clears it, rotates
   * the leader and deals.
   */
  private boolean roundStarted;
  private int delay = 0;
  /**
   * The two most recent chooseState indices, oldest first; isActive resets both to -1.
   */
  private int prevChoice;
  private int lastChoice;
  /**
   * Stays -1 until isActive sets 1 or 10; a state with no case in notifyIndex only forwards
   * events.
   */
  private int state = -1;


  public CardGame() {
  }

  private int nextPlayer (int playerIndex) {
    return (playerIndex + 1) % getPlayerCount();
  }

  private int getFirstPlayer() {
    return Engine.version == 1 ? 0 : 1;
  }

  /**
   * Scores the end of a round for player, the trick winner, and returns the value stored in
   * trickResult[7]. State 41 adds the move's bonus. State 51 moves one level from the player index
   * that isIdle() returns, giving 0 if that player has no levels. State 61 adds 2 up to level 7
   * and 1 above it, so level 7 becomes 9 and level 8 also becomes 9.
   */
  private byte applyCardEffect (int player, byte result) {
    switch (state) {
      case 3:
      case 31:
      case 71:
        ++players[player].level;
        result = 1;
        break;
      case 21:
        ++players[player].level;
        result = 1;
        break;
      case 41:
        players[player].level += result;
        break;
      case 51:
        if (players[players[player].isIdle()].level > 0) {
          ++players[player].level;
          --players[players[player].isIdle()].level;
          result = 1;
        }
        else {
          result = 0;
        }
        break;
      case 61:
        result = (byte) (players[player].level <= 7 ? 2 : 1);
        players[player].level += result;
        break;
      default:
        result = 0;
        break;
    }
    return result;
  }

  /**
   * Returns the winning player, 2 for equal values, or 127 for an unknown state. A set lowerWins
   * entry means the lower value wins. States 41 to 61 always give the dealer.
   */
  private int compareCards (int cardState, byte category, int value0, int value1) {

    int result = 127;
    switch (cardState) {
      case 3:
      case 21:
      case 31:
      case 71:
        if (value0 == value1) {
          result = 2;
        }
        else if (lowerWins[category]) {
          result = (value0 < value1 ? 0 : 1);
        }
        else {
          result = (value0 > value1 ? 0 : 1);
        }
        break;
      case 41:
      case 51:
      case 61:
        result = dealer;
        break;
    }

    return result;
  }

  // returns the winning player, 2 for a draw, 127 while the game goes on
  private byte getGameWinner() {
    byte winner = 127;
    // In version 1 a player with an empty hand loses; if both hands are empty, player 1 is checked
    // last and 0 is returned. In version 2, demo compares levels after two rounds, otherwise the
    // first player to reach level 9 wins. Any other version gives 127.
    switch (Engine.version) {
      case 1: {
        int result = 127;
        for (int player = 0; player < getPlayerCount(); ++player) {
          if (countCards (player) <= 0) {
            result = player == 0 ? 1 : 0;
          }
        }
        winner = (byte) result;
        break;
      }
      case 2:
        if (AppSettings.isDemo && Engine.roundsPlayed >= 2) {
          winner = players[0].level > players[1].level ? (byte) 0
              : players[0].level < players[1].level ? (byte) 1 : (byte) 2;
          break;
        }
        for (int player = 0; player < getPlayerCount(); ++player) {
          if (players[player].level >= 9) {
            winner = (byte) player;
            break;
          }
        }
        break;
    }
    return winner;
  }

  /**
   * Counts the cards before the 127 marker; the hand must contain one.
   */
  private int countCards (int player) {
    int index = 0;
    while (hands[player][index] != 127) {
      ++index;
    }
    return index;
  }

  /**
   * Returns 1 when the round has ended: rounds 21, 31 and 71 end once any hand is empty, rounds 41
   * to 61 last one trick, and every other state gives 0.
   */
  private byte isRoundOver() {
    byte result = 0;
    switch (state) {
      case 21:
      case 31:
      case 71:
        for (int player = 0; player < getPlayerCount(); ++player) {
          if (countCards (player) <= 0) {
            result = 1;
          }
        }
        break;
      case 41:
      case 51:
      case 61:
        result = 1;
        break;
      default:
        result = 0;
    }
    return result;
  }

  /**
   * Appends cardsPerPlayer cards to each hand, taking deck cards in turn, then moves the rest of
   * the deck down over them. With two players and 3 cards each, deck cards 0, 2 and 4 go to player
   * 0 and cards 1, 3 and 5 go to player 1. The deck must hold that many cards, and index has room
   * for only two players.
   */
  private void dealCards (int cardsPerPlayer) {
    int dealt = getPlayerCount() * cardsPerPlayer;
    int count = 0;
    int[] index = new int[2];
    for (int i = 0; i < getPlayerCount(); ++i) {
      index[i] = 0;
      while (hands[i][index[i]] != 127) {
        index[i]++;
      }
    }
    int i = 0;
    int j = dealt;
    while  (i < dealt) {
      // deal next card to each player
      for (int player = 0; player < getPlayerCount(); ++player) {
        hands[player][index[player] + count] = deck[i];
        hands[player][index[player] + count + 1] = 127;
        i ++;
      }
      ++ count;
    }
    for (; deck[j] != 127; ++j) {
      deck[j - dealt] = deck[j];
    }
    deck[j - dealt] = 127;
  }

  /**
   * Returns every card to the deck: the hands are appended to the pile, the pile to the end of the
   * deck, and then all hands and the pile are emptied.
   */
  private void collectCards() {
    int count = 0;
    while (pile[count] != 127) {
      ++count;
    }
    for (int player = 0; player < getPlayerCount(); ++player) {
      for (int i = 0; hands[player][i] != 127; ++i) {
        pile[count] = hands[player][i];
        ++count;
      }
    }
    pile[count] = 127;
    count = 0;
    while (deck[count] != 127) {
      ++count;
    }

    for (int i = 0; pile[i] != 127; ++i) {
      deck[count + i] = pile[i];
      deck[count + i + 1] = 127;
    }

    for (int player = 0; player < getPlayerCount(); ++player) {
      hands[player][0] = 127;
    }
    pile[0] = 127;
  }

  /**
   * Puts every top card onto the pile, shifts each hand up one, and puts the whole pile under the
   * hand of player taker.
   */
  private void collectToPile (int taker) {
    int count = 0;
    while (pile[count] != 127) {
      ++count;
    }
    for (int player = 0; player < getPlayerCount(); ++player) {
      pile[count] = hands[player][0];
      ++count;
    }
    pile[count] = 127;
    for (int player = 0; player < getPlayerCount(); ++player) {
      int i = 0;
      while (hands[player][i] != 127) {
        hands[player][i] = hands[player][i + 1];
        ++i;
      }
      if (player == taker) {
        // i stops at the old hand length, one past the new marker; stepping back puts the pile
        // where the marker was. A hand a, b, c keeps b, c and gets the pile from index 2.
        i--;
        for (int j = 0; pile[j] != 127; ++j) {
          hands[player][i + j] = pile[j];
          hands[player][i + j + 1] = 127;
        }
        pile[0] = 127;
      }
    }
  }

  // on a draw all top cards go back to the deck, else the winner keeps his card and the loser's goes to the deck
  private void resolveTrick (int winner) {
    int pileEnd;
    for (pileEnd = 0; pile[pileEnd] != 127; pileEnd++) {
    }
    int deckEnd;
    for (deckEnd = 0; deck[deckEnd] != 127; deckEnd++) {
    }
    // A draw from compareCards sends both top cards to the end of the deck in player order.
    if (winner == 2) {
      for (int player = 0; player < getPlayerCount(); player++, deckEnd++) {
        deck[deckEnd] = hands[player][0];
      }
      deck[deckEnd] = 127;
      for (int player = 0; player < getPlayerCount(); player++) {
        for (int i = 0; hands[player][i] != 127; i++) {
          hands[player][i] = hands[player][i + 1];
        }
      }
    }
    else {
      for (int player = 0; player < getPlayerCount(); player++) {
        // The winner's card joins the pile, and the whole pile then goes under the rest of that
        // hand.
        if (player == winner) {
          pile[pileEnd++] = hands[player][0];
          pile[pileEnd++] = 127;
          int i;
          for (i = 0; hands[player][i] != 127; i++) {
            hands[player][i] = hands[player][i + 1];
          }
          i--;
          for (pileEnd = 0; pile[pileEnd] != 127; pileEnd++) {
            hands[player][i + pileEnd] = pile[pileEnd];
            hands[player][i + pileEnd + 1] = 127;
          }
          pile[0] = 127;
        }
        else {
          deck[deckEnd++] = hands[player][0];
          deck[deckEnd++] = 127;
          for (int i = 0; hands[player][i] != 127; i++) {
            hands[player][i] = hands[player][i + 1];
          }
        }
      }
    }
  }

  /**
   * Picks the state of the next round at random, avoiding long repeats.
   */
  private int chooseState() {
    int[] states3 = {20, 30, 40, 50, 60, 70};
    int index;
    // Demo picks round 30 or 70 with no repeat check and leaves the history unchanged.
    if (AppSettings.isDemo) {
      int[] states2 = {30, 70};
      index = TrumpsGame.randomInt (2);
      return states2[index];
    }
    else {
      do {
        index = TrumpsGame.randomInt (6);
      }
      while (index == prevChoice && index == lastChoice);
      prevChoice = lastChoice;
      lastChoice = index;
      return states3[index];
    }
  }

  @Override
  public void notifyIndex (int index) {
    switch (state) {
      // Version 1 start: zeroes both levels and deals three cards each in demo, or otherwise the
      // pack split evenly, so 30 cards give 15 each. It then waits in state 3 for setData.
      case 1:
        shuffleDeck();
        players[1].level = players[0].level = 0;
        if (AppSettings.isDemo) {
          dealCards (3);
        }
        else {
          dealCards (TrackPack.getSize() / getPlayerCount());
        }
        dealer = getFirstPlayer();
        for (int i = 0; i < getPlayerCount(); i++) {
          if (dealer == i) {
            players[i].onFrame (1, initialResult, hands[i]);
          }
          else {
            players[i].onFrame (2, initialResult, hands[i]);
          }
        }
        state = 3;
        break;
      case 2:
        for (int i = 0; i < getPlayerCount(); i++) {
          if (dealer == i) {
            players[i].onFrame (1, trickResult , hands[i]);
          }
          else {
            players[i].onFrame (2, trickResult, hands[i]);
          }
        }
        state = 3;
        break;
      // Version 1 game over; state 6 has no case, so later calls only forward events.
      case 5:
        players[0].onFrame (3, trickResult,         hands[0]);
        players[1].onFrame (3, trickResult,      hands[1]);
        state = 6;
        break;
      // Version 2 start: nothing is dealt here, because roundStarted makes the chosen round state
      // deal on the next call.
      case 10:
        shuffleDeck();
        leader = dealer = getFirstPlayer();
        pendingState = state = chooseState();
        // Brings trickResult, the 11-byte result record filled by setData, back to the values
        // held in initialResult.
        for (int i = 0; i < 11; i++) {
          trickResult[i] = initialResult[i];
        }
        players[1].level = players[0].level = 0;
        roundStarted = true;
        break;
      case 11:
        players[0].onFrame (7, trickResult, hands[0]);
        players[1].onFrame (7, trickResult, hands[1]);
        state = 6;
        break;
      // Between rounds: returns all cards to the deck and chooses the next round; roundsPlayed
      // feeds the demo limit in getGameWinner.
      case 12:
        collectCards();
        pendingState = state = chooseState();
        ++Engine.roundsPlayed;
        roundStarted = true;
        break;
      // When setData reports gameWinner 2, deals one more card each and replays the pending
      // round's animation, going straight to its answer state. roundStarted stays set, so the next
      // return to the round start state deals again and rotates the leader.
      case 13:
        roundStarted = true;
        dealCards (1);
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (stateToAnimation (pendingState), trickResult, hands[pIndex]);
          }
          else {
            players[pIndex].onFrame (stateToAnimation (pendingState) + 1, trickResult, hands[pIndex]);
          }
        }
        state = nextSubState (pendingState);
        break;
      // Each round start state follows this pattern. On its first pass it rotates the leader and
      // deals 3 cards for rounds 20 and 40, or 1 card otherwise. It then gives the dealer its code
      // and the other player that code plus one, and waits for setData.
      case 20:
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (3);
        }
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (11, trickResult, hands[pIndex]);
          }
          else {
            players[pIndex].onFrame (12, trickResult, hands[pIndex]);
          }
        }
        state = 21;
        break;
      case 30:
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (1);
        }
        for (int i = 0; i < getPlayerCount(); i++) {
          if (dealer == i) {
            players[i].onFrame (21, trickResult, hands[i]);
          }
          else {
            players[i].onFrame (22, trickResult, hands[i]);
          }
        }
        state = 31;
        break;
      case 40:
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (3);
        }
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (31, trickResult, hands[pIndex]);
          }
          else {
            players[pIndex].onFrame (32, trickResult, hands[pIndex]);
          }
        }
        state = 41;
        break;
      case 50:
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (1);
        }
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (41 , trickResult, hands[pIndex]);
          }
          else {
            players[pIndex].onFrame (42 , trickResult, hands[pIndex]);
          }
        }
        state = 51;
        break;
      case 60 :
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (1);
        }
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (51, trickResult, hands[pIndex]);
          }
          else {
            players[pIndex].onFrame (52, trickResult, hands[pIndex]);
          }
        }
        state = 61;
        break;
      case 70 :
        if (roundStarted) {
          roundStarted = false;
          leader = dealer = nextPlayer (leader);
          dealCards (1);
          TrumpsGame.logMessage ("C " + "---GS_T_LUCKY_DIP_ROUND_START cards p0 " + " " + countCards (0) + " "
                     + " p1 " + " " + countCards (1));
        }
        for (int pIndex = 0; pIndex < getPlayerCount(); pIndex++) {
          if (dealer == pIndex) {
            players[pIndex].onFrame (61, trickResult, hands[pIndex]);
          }
          else {
            players[pIndex].onFrame (62, trickResult, hands[pIndex]);
          }
        }
        state = 71;
        break;
      default:
        break;
    }

    // Runs after every case, including waiting states that have no case.
    for (int i = 0; i < getPlayerCount(); ++i) {
      players[i].onEvent (index);
    }
  }

  @Override
  public void drawTo (CanvasGraphics g) {
    TrumpsGame.menuLeft.onPaint (g);
  }

  @Override
  public void setData (byte[] move) {
    // move holds player, category, bonus and command in that order; previousState is saved because
    // the switch below changes state.
    int previousState = state;
    byte player = move[0];
    byte category = move[1];
    byte command = move[3];
    byte bonus = move[2];
    // Command 1 from player 0 restarts the game through isActive, and its return value is not
    // used.
    if (command == 1) {
      if (player == 0) {
        isActive();
      }
    }
    else {
      byte card0 = hands[0][0];
      byte card1 = hands[1][0];
      int value0 = TrackPack.readValue (card0, category);
      int value1 = TrackPack.readValue (card1, category);
      // Only hands[0][0] and hands[1][0] are compared; in state 3 the winner takes the pile,
      // otherwise resolveTrick splits the cards.
      int winner = compareCards (state, category, value0, value1);
      if (state == 3) {
        collectToPile (winner);
      }
      else {
        resolveTrick (winner);
      }
      byte roundOver;
      byte effect;
      byte gameWinner;
      // Precedence makes this (both hands non-empty) or (not a draw). A draw that leaves a hand
      // empty is settled in the else branch: in state 3 the empty hand loses, and otherwise
      // gameWinner 2 leads to state 13.
      if (countCards (0) != 0 && countCards (1) != 0 || winner != 2) {
        roundOver = isRoundOver();
        effect = roundOver == 1 ? applyCardEffect (winner, bonus) : (byte) 0;
        gameWinner = getGameWinner();
      }
      else {
        roundOver = 0;
        if (state == 3) {
          if (countCards (0) == 0) {
            effect = 0;
            gameWinner = 1;
          }
          else if (countCards (1) == 0) {
            effect = 0;
            gameWinner = 0;
          }
          else {
            effect = 0;
            gameWinner = 2;
          }
        }
        else {
          effect = 0;
          gameWinner = 2;
        }
      }
      // The trickResult layout is: 0 winner, 1 category, 2 and 3 the compared cards, 4 and 5 the
      // levels, 6 the state before the move, 7 the effect, 8 the pile size, 9 round over and 10
      // the game winner.
      trickResult[0] = (byte) winner;
      trickResult[1] = category;
      trickResult[2] = card0;
      trickResult[3] = card1;
      trickResult[7] = effect;
      trickResult[4] = players[0].level;
      trickResult[5] = players[1].level;
      trickResult[8] = pileSize();
      trickResult[6] = (byte) previousState;
      trickResult[9] = roundOver;
      trickResult[10] = gameWinner;
      // Version 1 stays in state 2 until a player wins, then goes to 5.
      switch (state) {
        case 3:
          if (gameWinner != 0 && gameWinner != 1) {
            if (winner != dealer && winner != 2) {
              dealer = nextPlayer (dealer);
            }
            state = 2;
            delay = 80;
            break;
          }
          state = 5;
          delay = 50;
          break;
        case 21:
        case 31:
        case 41:
        case 51:
        case 61:
        case 71:
          // A decided game goes to 11, gameWinner 2 goes to the redeal in 13, a finished round
          // goes to 12, and otherwise play returns to the round start state.
          if (gameWinner != 0 && gameWinner != 1) {
            if (gameWinner == 2) {
              state = 13;
              break;
            }
            if (roundOver == 1) {
              state = 12;
              pendingState = 12;
              break;
            }
            if (winner != dealer && winner != 2) {
              dealer = nextPlayer (dealer);
            }
            state = pendingState;
            break;
          }
          state = 11;
          pendingState = 11;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Maps a round's start or answer state to the dealer's code; 40 or 41 give 31, and case 13 gives
   * the other player 32. Unknown states give 0.
   */
  private int stateToAnimation (int state) {
    int animation = 0;
    switch (state) {
      case 20:
      case 21:
        animation = 11;
        break;
      case 30:
      case 31:
        animation = 21;
        break;
      case 40:
      case 41:
        animation = 31;
        break;
      case 50:
      case 51:
        animation = 41;
        break;
      case 60:
      case 61:
        animation = 51;
        break;
      case 70:
      case 71:
        animation = 61;
        break;
    }
    return animation;
  }

  /**
   * Progresses through animation sub-states
   * @param state int
   * @return int
   */
  private int nextSubState (int state) {
    int nextState;

    switch (state) {
      case 20:
        nextState = 21;
        break;
      case 30:
        nextState = 31;
        break;
      case 40:
        nextState = 41;
        break;
      case 50:
        nextState = 51;
        break;
      case 60:
        nextState = 61;
        break;
      case 70:
        nextState = 71;
        break;
      default:
        nextState = 0;
    }
    return nextState;
  }

  @Override
  public boolean isActive() {
    System.out.println ("Shuffle Pack");
    for (int i = 0; i < getPlayerCount(); ++i) {
      hands[i][0] = 127;
    }
    state = (Engine.version == 1) ? 1 : 10;
    Engine.roundsPlayed = 0;
    prevChoice = -1;
    lastChoice = -1;
    return true;

  }

  private void shuffleDeck() {
    // Builds card ids 0 to getSize() - 1, shuffles them and writes all of them to deck, replacing
    // its old contents.
    int cardCount = getSize();

    int[] cards;
    cards = new int[cardCount];
    for (int i = 0; i < cardCount; i++) {
      cards[i] = (byte) i;
    }

    // the demo only shuffles the first six cards
    if (AppSettings.isDemo) {
      cardCount = 6;
    }
    // Three passes of random swaps; deck needs getSize() + 1 slots for the end marker.
    for (int i = 0; i < 3; ++i) {
      for (int j = 0; j < cardCount; j++) {
        int k = TrumpsGame.randomInt (cardCount);
        int card = cards[j];
        cards[j] = cards[k];
        cards[k] = card;
      }
    }
    for (cardCount = 0; cardCount < getSize(); ++cardCount) {
      deck[cardCount] = (byte) cards[cardCount];
    }
    deck[cardCount] = 127;
  }

}
