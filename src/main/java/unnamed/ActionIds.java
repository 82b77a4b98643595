package unnamed;

/** Hero animation ids: row r holds the animations Hero (and Mover) play in hero state r. */
public interface ActionIds {
  short[][] actionAnims = {
  /*  0 idle      */ {0, 1, 2},                 // idle, turn (never set), look up (see note at state 0)
  /*  1 walk      */ {3, 95, 96},               // walk; [1][1]/[1][2] need moveDir 1/3, tryJump sets 0
  /*  2 dash      */ {57, 58, 59},              // state 2 is unreachable (only via aa[0][1], never set)
  /*  3 shoot/hit */ {37, 35, 36, 87},          // [0..2] never read (documentation); [3][3] read in air
  /*  4 death     */ {4},
  /*  5 hurt      */ {5},
  /*  6 air       */ {88, 6, 7, 6, 89, 0, 0, 0, 0, 8, 7, 0},
  /*  7           */ {0},
  /*  8           */ {0},
  /*  9 crouch    */ {9, 13, 12, 14, 16, 41, 15, 56, 17},
  /* 10 landing   */ {10, 11},
  /* 11 free move */ {71, 72},                  // unreachable (no changeState(11) anywhere)
  /* 12 recover   */ {73},                      // unreachable
  /* 13 special   */ {53},
  /* 14 ledge     */ {18},
  /* 15 climb up  */ {19, 20},
  /* 16           */ {74, 75, 76, 77},          // unreachable (no changeState(16) anywhere)
  /* 17           */ {0},
  /* 18 edge hang */ {21, 22, 23, 24},
  /* 19 box       */ {25, 26, 27},
  /* 20 Mover 29  */ {80, 81, 82},              // set by Mover.updateLinkedPair
  /* 21 Mover 30  */ {83, 84, 85, 86},          // set by Mover.updateLadder
  /* 22 prone     */ {55},                      // reachable only if aa[9][7] equalled aa[9][1]/aa[0][0]
  /* 23           */ {78},                      // unreachable
  /* 24 ladder    */ {28, 29, 30, 0, 0, 97, 98, 99, 100},
  /* 25 hang bar  */ {31, 32, 33, 34},
  /* 26 rope      */ {48, 49, 50, 51, 52},
  /* 27           */ {0},
  /* 28 throw     */ {79},                      // unreachable (no changeState(28) anywhere)
  /* 29 swap      */ {54},
  };
}
