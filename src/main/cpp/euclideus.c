/*
 * The native side of Euclideus: a small calculator language (numbers, operators, builtins,
 * variables, user functions, if: and while:), the history, the assignments and the saved state,
 * behind the native methods of EuclideusMainActivity.
 */
#include <jni.h>
#include <ctype.h>
#include <locale.h>
#include <math.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_dordalix_euclideus_EuclideusMainActivity_##name
#define STACK_LIMIT (512 * 1024)
#define MAX_ARGS 16

typedef struct { char *name; double val; } Var;
typedef struct { char *name; char **par; int npar; char *body; } Fun;
typedef struct { char *in, *out; } Entry;
typedef struct { char *s; size_t n, cap; } Buf;
typedef struct { jmp_buf jb; char err[200]; char *text; intptr_t base; } Ctx;
typedef struct { const char *s; int pos, skip; Ctx *c; Fun *f; double *args; } P;

static Var *vars;
static int nvars;
static Fun *funs;
static int nfuns;
static Entry *hist;
static int nhist;
static char *init_script, *instructions, *prog_instructions, *local_path;
static int platform;
static volatile int cancel_flag;

static const struct { const char *label, *tmpl, *desc; } commands[] = {
    {"if:", "if: condition, then, else", "Gives then when the condition is not 0, else otherwise."},
    {"while:", "while: condition, body", "Repeats the body while the condition is not 0 and gives its last value."},
    {"print()", "print()", "Lists the variables and user functions."},
    {"restore()", "restore()", "Puts the default assignments back."},
    {"export()", "export(name)", "Writes the state to the file name in the app's files folder."},
};
static const struct { const char *name; int nargs; const char *desc; } builtins[] = {
    {"sqrt", 1, "Square root."}, {"exp", 1, "e to the power x."}, {"ln", 1, "Natural logarithm."},
    {"log", 1, "Logarithm to base 10."}, {"sin", 1, "Sine, x in radians."}, {"cos", 1, "Cosine, x in radians."},
    {"tan", 1, "Tangent, x in radians."}, {"asin", 1, "Arcsine, in radians."}, {"acos", 1, "Arccosine, in radians."},
    {"atan", 1, "Arctangent, in radians."}, {"abs", 1, "Absolute value."}, {"floor", 1, "Rounds down."},
    {"ceil", 1, "Rounds up."}, {"round", 1, "Rounds to the nearest whole number."},
    {"min", 2, "The smaller of a and b."}, {"max", 2, "The larger of a and b."},
    {"gcd", 2, "Greatest common divisor of the whole parts."}, {"lcm", 2, "Least common multiple of the whole parts."},
};
#define COUNT(a) (int)(sizeof(a) / sizeof(a[0]))

static void put(Buf *b, const char *s, size_t n)
{
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}

static void puts_(Buf *b, const char *s) { put(b, s, strlen(s)); }

static void putf(Buf *b, const char *fmt, ...)
{
    char t[512];
    va_list a;
    va_start(a, fmt);
    vsnprintf(t, sizeof t, fmt, a);
    va_end(a);
    puts_(b, t);
}

static void putnum(Buf *b, double v) { putf(b, "%.15g", v == 0 ? 0.0 : v); }

/* ---- assignments and history ---- */

static Var *findvar(const char *name)
{
    for (int i = 0; i < nvars; i++) if (!strcmp(vars[i].name, name)) return &vars[i];
    return NULL;
}

static void setvar(const char *name, double val)
{
    Var *v = findvar(name);
    if (!v) {
        vars = realloc(vars, (nvars + 1) * sizeof *vars);
        v = &vars[nvars++];
        v->name = strdup(name);
    }
    v->val = val;
}

static Fun *findfun(const char *name)
{
    for (int i = 0; i < nfuns; i++) if (!strcmp(funs[i].name, name)) return &funs[i];
    return NULL;
}

static void freefun(Fun *f)
{
    for (int i = 0; i < f->npar; i++) free(f->par[i]);
    free(f->par);
    free(f->body);
}

/* Takes over par and body. */
static void setfun(const char *name, char **par, int npar, char *body)
{
    Fun *f = findfun(name);
    if (f) freefun(f);
    else {
        funs = realloc(funs, (nfuns + 1) * sizeof *funs);
        f = &funs[nfuns++];
        f->name = strdup(name);
    }
    f->par = par;
    f->npar = npar;
    f->body = body;
}

static void append(const char *in, const char *out)
{
    hist = realloc(hist, (nhist + 1) * sizeof *hist);
    hist[nhist].in = strdup(in);
    hist[nhist++].out = strdup(out);
}

static void clear_history(void)
{
    for (int i = 0; i < nhist; i++) free(hist[i].in), free(hist[i].out);
    nhist = 0;
}

static void clear_assignments(void)
{
    for (int i = 0; i < nvars; i++) free(vars[i].name);
    for (int i = 0; i < nfuns; i++) free(funs[i].name), freefun(&funs[i]);
    nvars = nfuns = 0;
}

static char *assignments(void)
{
    Buf b = {0};
    put(&b, "", 0);
    for (int i = 0; i < nvars; i++) {
        putf(&b, "%s%s = ", b.n ? "\n" : "", vars[i].name);
        putnum(&b, vars[i].val);
    }
    for (int i = 0; i < nfuns; i++) {
        putf(&b, "%s%s(", b.n ? "\n" : "", funs[i].name);
        for (int j = 0; j < funs[i].npar; j++) putf(&b, "%s%s", j ? "," : "", funs[i].par[j]);
        putf(&b, ") = %s", funs[i].body);
    }
    if (!b.n) puts_(&b, "No assignments");
    return b.s;
}

/* ---- the evaluator: recursive descent over the text, with skip set for parts not taken ---- */

static void fail(P *p, const char *fmt, ...)
{
    va_list a;
    va_start(a, fmt);
    int n = snprintf(p->c->err, sizeof p->c->err, "Error: ");
    vsnprintf(p->c->err + n, sizeof p->c->err - n, fmt, a);
    va_end(a);
    longjmp(p->c->jb, 1);
}

static void check_cancel(P *p)
{
    if (!cancel_flag) return;
    strcpy(p->c->err, "Aborted");
    longjmp(p->c->jb, 1);
}

static void settext(P *p, char *text)
{
    free(p->c->text);
    p->c->text = text;
}

static int peek(P *p)
{
    while (isspace((unsigned char)p->s[p->pos])) p->pos++;
    return p->s[p->pos];
}

static int accept(P *p, const char *t)
{
    size_t n = strlen(t);
    peek(p);
    if (strncmp(p->s + p->pos, t, n)) return 0;
    p->pos += n;
    return 1;
}

static void expect(P *p, char ch)
{
    if (peek(p) != ch) fail(p, "'%c' expected", ch);
    p->pos++;
}

/* Reads a name into out (64 bytes); gives its length, 0 when there is none. */
static int ident(P *p, char *out)
{
    int c = peek(p), n = 0;
    if (!isalpha(c) && c != '_') return 0;
    while (isalnum((unsigned char)p->s[p->pos]) || p->s[p->pos] == '_') {
        if (n == 63) fail(p, "name too long");
        out[n++] = p->s[p->pos++];
    }
    out[n] = 0;
    return n;
}

/* Deep nesting or recursion ends in an error before the thread's stack runs out. */
static void enter(P *p)
{
    char here;
    if (p->c->base - (intptr_t)&here > STACK_LIMIT) fail(p, "nesting too deep");
}

static char *restore(void);
static char *export_state(const char *name);
static double expr(P *p);

/* Statements separated by ';'; at the top a command's text is kept only from the last one. */
static double seq(P *p, int top)
{
    double v;
    do {
        if (top) settext(p, NULL);
        v = expr(p);
    } while (accept(p, ";") && peek(p) && peek(p) != ')');
    return v;
}

static double call(P *p, Fun *f, double *args, int n)
{
    if (n != f->npar) fail(p, "%s takes %d argument(s)", f->name, f->npar);
    check_cancel(p);
    P q = {f->body, 0, 0, p->c, f, args};
    return seq(&q, 0);
}

static double builtin(P *p, const char *name, double *a, int n)
{
    int i = 0;
    while (i < COUNT(builtins) && strcmp(builtins[i].name, name)) i++;
    if (i == COUNT(builtins)) fail(p, "unknown function %s", name);
    if (n != builtins[i].nargs) fail(p, "%s takes %d argument(s)", name, builtins[i].nargs);
    double x = a[0], y = n > 1 ? a[1] : 0;
    switch (i) {
        case 0: return sqrt(x);
        case 1: return exp(x);
        case 2: return log(x);
        case 3: return log10(x);
        case 4: return sin(x);
        case 5: return cos(x);
        case 6: return tan(x);
        case 7: return asin(x);
        case 8: return acos(x);
        case 9: return atan(x);
        case 10: return fabs(x);
        case 11: return floor(x);
        case 12: return ceil(x);
        case 13: return round(x);
        case 14: return fmin(x, y);
        case 15: return fmax(x, y);
    }
    double g = fabs(trunc(x)), h = fabs(trunc(y));
    while (h > 0) {
        double t = fmod(g, h);
        g = h;
        h = t;
    }
    if (i == 16) return g;
    return g == 0 ? 0 : fabs(trunc(x) / g * trunc(y));
}

static double primary(P *p)
{
    char name[64];
    double a[MAX_ARGS];
    int c = peek(p), n = 0;
    if (isdigit(c) || c == '.') {
        char *end;
        double v = strtod(p->s + p->pos, &end);
        if (end == p->s + p->pos) fail(p, "bad number");
        p->pos = end - p->s;
        return v;
    }
    if (accept(p, "(")) {
        double v = seq(p, 0);
        expect(p, ')');
        return v;
    }
    if (!ident(p, name)) fail(p, c ? "unexpected '%c'" : "unexpected end of input", c);
    if (peek(p) != '(') {
        for (int i = 0; p->f && i < p->f->npar; i++) if (!strcmp(p->f->par[i], name)) return p->args[i];
        Var *v = findvar(name);
        if (v) return v->val;
        if (!p->skip) fail(p, "unknown name %s", name);
        return 0;
    }
    p->pos++;
    if (!strcmp(name, "print") || !strcmp(name, "restore")) {
        expect(p, ')');
        if (!p->skip) settext(p, name[0] == 'p' ? assignments() : restore());
        return 0;
    }
    if (!strcmp(name, "export")) {
        int b = p->pos;
        while (p->s[p->pos] && p->s[p->pos] != ')') p->pos++;
        char *file = strndup(p->s + b, p->pos - b);
        expect(p, ')');
        if (!p->skip) settext(p, export_state(file));
        free(file);
        return 0;
    }
    if (!accept(p, ")")) {
        do {
            if (n == MAX_ARGS) fail(p, "too many arguments");
            a[n++] = expr(p);
        } while (accept(p, ","));
        expect(p, ')');
    }
    if (p->skip) return 0;
    Fun *f = findfun(name);
    return f ? call(p, f, a, n) : builtin(p, name, a, n);
}

static double postfix(P *p)
{
    double v = primary(p);
    while (peek(p) == '!' && p->s[p->pos + 1] != '=') {
        p->pos++;
        if (v >= 0 && v <= 170 && v == floor(v)) {
            double r = 1;
            for (int i = 2; i <= v; i++) r *= i;
            v = r;
        }
        else v = tgamma(v + 1);
    }
    return v;
}

static double unary(P *p);

static double power(P *p)
{
    double b = postfix(p);
    return accept(p, "^") ? pow(b, unary(p)) : b;
}

static double unary(P *p)
{
    enter(p);
    if (accept(p, "-")) return -unary(p);
    if (accept(p, "+")) return unary(p);
    return power(p);
}

static double mul(P *p)
{
    double v = unary(p);
    for (;;) {
        if (accept(p, "*")) v *= unary(p);
        else if (accept(p, "/") || accept(p, "%")) {
            int rem = p->s[p->pos - 1] == '%';
            double d = unary(p);
            if (d == 0 && !p->skip) fail(p, "division by zero");
            v = rem ? fmod(v, d) : v / d;
        }
        else return v;
    }
}

static double add(P *p)
{
    double v = mul(p);
    for (;;) {
        if (accept(p, "+")) v += mul(p);
        else if (accept(p, "-")) v -= mul(p);
        else return v;
    }
}

static double compare(P *p)
{
    static const char *ops[] = {"==", "!=", "<=", ">=", "<", ">"};
    double v = add(p);
    for (;;) {
        int i = 0;
        while (i < COUNT(ops) && !accept(p, ops[i])) i++;
        if (i == COUNT(ops)) return v;
        double w = add(p);
        int r[] = {v == w, v != w, v <= w, v >= w, v < w, v > w};
        v = r[i];
    }
}

/* One expression, only parsed when skipped is set; skip is put back after. */
static double part(P *p, int skipped)
{
    int s = p->skip;
    p->skip = s || skipped;
    double v = expr(p);
    p->skip = s;
    return v;
}

/* 'name(a,b)=' at p: reads the parameters and gives their count, else -1 with p put back. */
static int params(P *p, char **par)
{
    char name[64];
    int start = p->pos, n = 0, ok = accept(p, "(");
    if (ok && !accept(p, ")")) {
        do {
            ok = n < MAX_ARGS && ident(p, name);
            if (ok) par[n++] = strdup(name);
        } while (ok && accept(p, ","));
        ok = ok && accept(p, ")");
    }
    if (ok && peek(p) == '=' && p->s[p->pos + 1] != '=') {
        p->pos++;
        return n;
    }
    while (n) free(par[--n]);
    p->pos = start;
    return -1;
}

static double expr(P *p)
{
    char name[64];
    char *par[MAX_ARGS];
    double v = 0;
    int start = (peek(p), p->pos), n;
    enter(p);
    if (!ident(p, name)) v = compare(p);
    else if (!strcmp(name, "if") && accept(p, ":")) {
        double c = expr(p);
        expect(p, ',');
        double t = part(p, c == 0);
        expect(p, ',');
        double e = part(p, c != 0);
        v = c != 0 ? t : e;
    }
    else if (!strcmp(name, "while") && accept(p, ":")) {
        for (int cond = p->pos;; p->pos = cond) {
            double c = expr(p);
            expect(p, ',');
            if (p->skip || c == 0) {
                part(p, 1);
                break;
            }
            v = expr(p);
            check_cancel(p);
        }
    }
    else if (peek(p) == '=' && p->s[p->pos + 1] != '=') {
        p->pos++;
        v = expr(p);
        int i = 0;
        while (p->f && i < p->f->npar && strcmp(p->f->par[i], name)) i++;
        if (!p->skip) {
            if (p->f && i < p->f->npar) p->args[i] = v;
            else setvar(name, v);
        }
    }
    else if ((n = params(p, par)) >= 0) {
        int b = p->pos;
        part(p, 1);
        if (p->skip) {
            while (n) free(par[--n]);
        }
        else {
            char **kept = malloc(n * sizeof *kept + 1);
            memcpy(kept, par, n * sizeof *kept);
            setfun(name, kept, n, strndup(p->s + b, p->pos - b));
            Buf d = {0};
            putf(&d, "Defined %s", name);
            settext(p, d.s);
        }
    }
    else {
        p->pos = start;
        v = compare(p);
    }
    return v;
}

/* The text's result: a command's text, a number or an error. */
static char *evaluate(const char *s)
{
    Ctx c = {.base = (intptr_t)&c};
    P p = {s, 0, 0, &c, NULL, NULL};
    Buf b = {0};
    put(&b, "", 0);
    if (setjmp(c.jb)) puts_(&b, c.err);
    else {
        double v = seq(&p, 1);
        if (peek(&p)) fail(&p, "unexpected '%c'", peek(&p));
        if (c.text) puts_(&b, c.text);
        else putnum(&b, v);
    }
    free(c.text);
    return b.s;
}

/* Runs the init script line by line and says what it ran. */
static char *restore(void)
{
    Buf b = {0};
    puts_(&b, "Restored:");
    char *copy = strdup(init_script ? init_script : ""), *rest = copy, *line;
    while ((line = strsep(&rest, "\n"))) {
        line[strcspn(line, "\r")] = 0;
        if (!*line) continue;
        free(evaluate(line));
        putf(&b, "\n%s", line);
    }
    free(copy);
    return b.s;
}

/* ---- saved state: a line a record, fields by tab, with \\, \t and \n escaped ---- */

static void escaped(Buf *b, const char *s)
{
    for (; *s; s++) {
        if (*s == '\\') puts_(b, "\\\\");
        else if (*s == '\t') puts_(b, "\\t");
        else if (*s == '\n') puts_(b, "\\n");
        else put(b, s, 1);
    }
}

static char *state(void)
{
    Buf b = {0};
    put(&b, "", 0);
    for (int i = 0; i < nhist; i++) {
        puts_(&b, "h\t");
        escaped(&b, hist[i].in);
        puts_(&b, "\t");
        escaped(&b, hist[i].out);
        puts_(&b, "\n");
    }
    for (int i = 0; i < nvars; i++) putf(&b, "v\t%s\t%.17g\n", vars[i].name, vars[i].val);
    for (int i = 0; i < nfuns; i++) {
        putf(&b, "f\t%s\t", funs[i].name);
        for (int j = 0; j < funs[i].npar; j++) putf(&b, "%s%s", j ? "," : "", funs[i].par[j]);
        puts_(&b, "\t");
        escaped(&b, funs[i].body);
        puts_(&b, "\n");
    }
    return b.s;
}

static char *unescaped(char *s)
{
    char *w = s;
    for (char *r = s; *r; r++) {
        if (*r == '\\' && r[1]) {
            r++;
            *w++ = *r == 't' ? '\t' : *r == 'n' ? '\n' : *r;
        }
        else *w++ = *r;
    }
    *w = 0;
    return s;
}

static void load_state(char *s)
{
    char *line, *f[4];
    clear_history();
    clear_assignments();
    while ((line = strsep(&s, "\n"))) {
        int n = 0;
        while (n < 4 && (f[n] = strsep(&line, "\t"))) unescaped(f[n++]);
        if (n == 3 && f[0][0] == 'h') append(f[1], f[2]);
        else if (n == 3 && f[0][0] == 'v') setvar(f[1], strtod(f[2], NULL));
        else if (n == 4 && f[0][0] == 'f') {
            char **par = malloc((strlen(f[2]) + 1) * sizeof *par);
            int npar = 0;
            for (char *rest = *f[2] ? f[2] : NULL; rest;) par[npar++] = strdup(strsep(&rest, ","));
            setfun(f[1], par, npar, strdup(f[3]));
        }
    }
}

static char *export_state(const char *name)
{
    Buf b = {0};
    if (!local_path) puts_(&b, "Error: no folder to export to");
    else if (!*name) puts_(&b, "Error: export needs a file name");
    else {
        char *st = state(), path[4096];
        snprintf(path, sizeof path, "%s%s", local_path, name);
        FILE *f = fopen(path, "wb");
        int ok = f && fwrite(st, 1, strlen(st), f) == strlen(st);
        if (f && fclose(f)) ok = 0;
        putf(&b, ok ? "Exported to %s" : "Error: cannot write %s", path);
        free(st);
    }
    return b.s;
}

/* ---- JNI ---- */

static char *chars(JNIEnv *env, jstring s)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static jstring text(JNIEnv *env, char *s)
{
    jstring r = (*env)->NewStringUTF(env, s ? s : "");
    free(s);
    return r;
}

/* A NUL-ended copy of the bytes, or NULL for null or empty ones. */
static char *bytes(JNIEnv *env, jbyteArray a)
{
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n == 0) return NULL;
    char *s = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    s[n] = 0;
    return s;
}

JNI(void, initializeEuclideus)(JNIEnv *env, jobject o)
{
    setlocale(LC_NUMERIC, "C");
    clear_history();
    clear_assignments();
    cancel_flag = 0;
}

JNI(void, setArbevalPlatform)(JNIEnv *env, jobject o, jint n) { platform = n; }

JNI(void, setArbevalCancel)(JNIEnv *env, jobject o, jint n) { cancel_flag = n; }

JNI(void, setEuclideusLocalPath)(JNIEnv *env, jobject o, jstring s)
{
    free(local_path);
    local_path = chars(env, s);
}

JNI(void, importEuclideusInit)(JNIEnv *env, jobject o, jbyteArray a)
{
    free(init_script);
    init_script = bytes(env, a);
    free(restore());
}

JNI(void, importEuclideusInstructions)(JNIEnv *env, jobject o, jbyteArray a)
{
    free(instructions);
    instructions = bytes(env, a);
}

JNI(void, importEuclideusProgrammingInstructions)(JNIEnv *env, jobject o, jbyteArray a)
{
    free(prog_instructions);
    prog_instructions = bytes(env, a);
}

JNI(jbyteArray, exportEuclideusSettings)(JNIEnv *env, jobject o, jint type)
{
    char *s = state();
    jsize n = strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    free(s);
    return a;
}

JNI(void, importEuclideusSettings)(JNIEnv *env, jobject o, jbyteArray a, jint type)
{
    char *s = bytes(env, a);
    if (s) load_state(s);
    free(s);
}

JNI(jstring, arbeval)(JNIEnv *env, jobject o, jstring s, jint type)
{
    char *in = chars(env, s), *out = evaluate(in);
    if (type == 1) append(in, out);
    free(in);
    return text(env, out);
}

JNI(jstring, historyToString)(JNIEnv *env, jobject o)
{
    Buf b = {0};
    put(&b, "", 0);
    for (int i = 0; i < nhist; i++) putf(&b, "%s%s\t%s", i ? "\t\t" : "", hist[i].in, hist[i].out);
    return text(env, b.s);
}

JNI(void, appendHistoryItem)(JNIEnv *env, jobject o, jstring i, jstring s)
{
    char *in = chars(env, i), *out = chars(env, s);
    append(in, out);
    free(in);
    free(out);
}

JNI(void, removeHistoryItem)(JNIEnv *env, jobject o, jint index)
{
    if (index < 0 || index >= nhist) return;
    free(hist[index].in);
    free(hist[index].out);
    memmove(&hist[index], &hist[index + 1], (nhist - index - 1) * sizeof *hist);
    nhist--;
}

JNI(void, clearArbevalHistory)(JNIEnv *env, jobject o) { clear_history(); }

/* The List and Restore buttons' rows go to the history too, so it stays in step with the list. */
JNI(jstring, printAssignments)(JNIEnv *env, jobject o)
{
    char *s = assignments();
    append("print()", s);
    return text(env, s);
}

JNI(jstring, restoreAssignments)(JNIEnv *env, jobject o)
{
    char *s = restore();
    append("restore()", s);
    return text(env, s);
}

JNI(jstring, getFunctionLabels)(JNIEnv *env, jobject o)
{
    Buf b = {0};
    for (int i = 0; i < COUNT(commands); i++) putf(&b, "%s\t", commands[i].label);
    for (int i = 0; i < COUNT(builtins); i++) putf(&b, "%s%s", i ? "\t" : "", builtins[i].name);
    return text(env, b.s);
}

JNI(jobjectArray, getFInfo)(JNIEnv *env, jobject o, jstring s, jint check_builtin)
{
    char *name = chars(env, s), tmpl[64] = "<unknown>";
    const char *desc = "<unknown>";
    for (int i = 0; !check_builtin && i < COUNT(commands); i++) {
        if (!strcmp(commands[i].label, name)) snprintf(tmpl, sizeof tmpl, "%s", commands[i].tmpl), desc = commands[i].desc;
    }
    for (int i = 0; desc[0] == '<' && i < COUNT(builtins); i++) {
        if (!strcmp(builtins[i].name, name)) snprintf(tmpl, sizeof tmpl, "%s(%s)", name, builtins[i].nargs == 1 ? "x" : "a,b"), desc = builtins[i].desc;
    }
    free(name);
    jobjectArray r = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, r, 0, (*env)->NewStringUTF(env, tmpl));
    (*env)->SetObjectArrayElement(env, r, 1, (*env)->NewStringUTF(env, desc));
    return r;
}

JNI(jstring, printAbout)(JNIEnv *env, jclass c)
{
    Buf b = {0};
    putf(&b, "Euclideus 1.0\nA programmable calculator.\nPlatform: Android SDK %d", platform);
    return text(env, b.s);
}

JNI(jstring, printInstructions)(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, instructions ? instructions : "");
}

JNI(jstring, printProgrammingInstructions)(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, prog_instructions ? prog_instructions : "");
}
